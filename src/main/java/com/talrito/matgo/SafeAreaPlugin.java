/*
 * Reports the display cutout's safe insets to the web layer in density-independent pixels, reading
 * them on the UI thread.
 */
package com.talrito.matgo;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SafeArea")
public class SafeAreaPlugin extends Plugin {
    @PluginMethod
    public void getInsets(PluginCall call) {
        getActivity().runOnUiThread(() -> resolveInsets(call));
    }

    private void resolveInsets(PluginCall call) {
        JSObject result = new JSObject();
        int top = 0, right = 0, bottom = 0, left = 0;
        // Below API 28, or with no attached insets or no cutout, all four values stay 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View decor = getActivity().getWindow().getDecorView();
            WindowInsets insets = decor.getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null) {
                float density = getActivity().getResources().getDisplayMetrics().density;
                // Padding already on the decor view is subtracted so only the uncovered part is
                // reported, floored at 0 and divided by density; for example, a 96 px top inset
                // with no padding at density 3.0 gives 32.
                top = Math.round(Math.max(0, cutout.getSafeInsetTop() - decor.getPaddingTop()) / density);
                right = Math.round(Math.max(0, cutout.getSafeInsetRight() - decor.getPaddingRight()) / density);
                bottom = Math.round(Math.max(0, cutout.getSafeInsetBottom() - decor.getPaddingBottom()) / density);
                left = Math.round(Math.max(0, cutout.getSafeInsetLeft() - decor.getPaddingLeft()) / density);
            }
        }
        result.put("top", top);
        result.put("right", right);
        result.put("bottom", bottom);
        result.put("left", left);
        call.resolve(result);
    }
}
