/*
 * Launches the app as a Capacitor bridge activity, so its web page can call the AppUpdater and
 * SafeArea plugins registered at creation.
 */
package com.talrito.matgo;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The app's own plugins are registered before the bridge starts in super.onCreate.
        registerPlugin(AppUpdaterPlugin.class);
        registerPlugin(SafeAreaPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
