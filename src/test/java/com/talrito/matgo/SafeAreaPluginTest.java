/*
 * Checks that SafeArea reports the display cutout in dp, less the decor view's padding, floored at
 * zero.
 */
package com.talrito.matgo;

import static org.junit.Assert.assertEquals;

import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.InsetsController;
import android.view.InsetsState;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * xxhdpi sets density 3.0, the divisor for every px value below.
 */
@Config(qualifiers = "xxhdpi")
public class SafeAreaPluginTest extends BridgeTest {
    /** The answer to getInsets with a cutout of 96 px at the top and 48 px on the left, at density 3.0. */
    private String insets() throws Exception {
        InsetsController controller = activity.getWindow().getDecorView().getViewRootImpl().getInsetsController();
        // Copies the current state, adds the cutout and feeds it back, so the view root sees the
        // new insets.
        InsetsState state = new InsetsState(controller.getState());
        // Insets.of takes left, top, right, bottom, which gives 48 px on the left and 96 px at the
        // top.
        state.setDisplayCutout(new DisplayCutout(Insets.of(48, 96, 0, 0), new Rect(0, 0, 48, 48), new Rect(0, 0, 96, 96), null, null));
        controller.onStateChanged(state);
        return call("SafeArea", "getInsets", "{}").getJSONObject("data").toString();
    }

    @Test
    public void insetsAreTheCutoutInDp() throws Exception {
        // Top is 96 / 3 = 32 dp and left is 48 / 3 = 16 dp.
        assertEquals("{\"top\":32,\"right\":0,\"bottom\":0,\"left\":16}", insets());
    }

    @Test
    public void decorPaddingIsSubtractedAndClampedAtZero() throws Exception {
        activity.getWindow().getDecorView().setPadding(18, 150, 0, 0);
        // Top is 96 - 150 = -54 px, which clamps to 0; left is 48 - 18 = 30 px, which gives 10 dp.
        assertEquals("{\"top\":0,\"right\":0,\"bottom\":0,\"left\":10}", insets());
    }
}
