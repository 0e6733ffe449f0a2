package com.talrito.matgo;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts MainActivity and calls its plugins as the web page does, through the bridge's JS interface. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeTest.NoServiceWorkers.class, BridgeTest.RecordingWebView.class})
public abstract class BridgeTest {
    private static final List<JSONObject> answers = new CopyOnWriteArrayList<>();
    protected MainActivity activity;
    private int callbacks;

    @Before
    public void startApp() {
        // Robolectric's host has no WebView package: a current one is named.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        answers.clear();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /** Posts a call as the web page does and returns its callback id. */
    protected String send(String plugin, String method, String options) {
        String id = String.valueOf(++callbacks);
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    protected JSONObject call(String plugin, String method, String options) throws Exception {
        return answer(send(plugin, method, options));
    }

    /** The first answer to a call, as the WebView got it, waited for up to 20 s. */
    protected JSONObject answer(String callbackId) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            List<JSONObject> got = answers(callbackId);
            if (!got.isEmpty()) return got.get(0);
        }
        throw new AssertionError("no answer to call " + callbackId);
    }

    /** Every answer to a call so far, after the queued work of each looper has run. */
    protected List<JSONObject> answers(String callbackId) {
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        List<JSONObject> got = new ArrayList<>();
        for (JSONObject answer : answers) if (callbackId.equals(answer.optString("callbackId"))) got.add(answer);
        return got;
    }

    /** Robolectric's host has no WebView provider, so no service worker controller either. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /** Keeps every answer that the bridge hands to the page's window.Capacitor.fromNative. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            String prefix = "window.Capacitor.fromNative(";
            try {
                if (script.startsWith(prefix)) answers.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        }
    }
}
