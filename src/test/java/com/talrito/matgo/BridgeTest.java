/*
 * Base for the plugin tests: it starts MainActivity under Robolectric and posts plugin calls as
 * JSON messages to the bridge's JavaScript interface. It reads the replies back from the scripts
 * the bridge evaluates in the WebView. RecordingWebView stores each reply script in the shared
 * answers list. answers() idles every looper before it filters that list by callback id, so
 * replies posted to the main thread are seen. Calls only work after startApp has run, and callback
 * ids restart with each test instance.
 */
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

/** Starts MainActivity and calls its plugins as the web page does, through the bridge's JS interface. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeTest.NoServiceWorkers.class, BridgeTest.RecordingWebView.class})
public abstract class BridgeTest {
    // Static because Robolectric, not the test, creates the RecordingWebView shadow; startApp
    // clears it so an earlier test's answers never match.
    private static final List<String> answers = new ArrayList<>();
    protected MainActivity activity;
    // Last callback id used; JUnit makes a new instance for each test, so ids start at 1 in every
    // test.
    private int callbacks;

    @Before
    public void startApp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        // Gives the WebView shadow a current provider package before the activity creates its
        // WebView.
        ShadowWebView.setCurrentWebViewPackage(webView);
        answers.clear();
        // Creates, starts and resumes MainActivity, which registers its plugins and starts the
        // bridge.
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /** Posts a call and returns its callback id. */
    protected String send(String plugin, String method, String options) {
        String id = String.valueOf(++callbacks);
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** The call's first answer, waited for up to 20 s. */
    protected JSONObject call(String plugin, String method, String options) throws Exception {
        String id = send(plugin, method, options);
        // Polls every 10 ms; each poll idles the loopers through answers(), so main-thread replies
        // get posted.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            List<JSONObject> got = answers(id);
            // Only the first answer counts; later answers to the same id, such as listener events,
            // are left to answers().
            if (!got.isEmpty()) return got.get(0);
        }
        throw new AssertionError("no answer to " + method);
    }

    protected static String error(JSONObject answer) throws Exception {
        // Throws a JSONException when the answer has no error object, that is, when the call
        // succeeded.
        return answer.getJSONObject("error").getString("message");
    }

    /** Every answer to a call so far, once the loopers' work has run. */
    protected List<JSONObject> answers(String callbackId) throws Exception {
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        List<JSONObject> got = new ArrayList<>();
        for (String script : answers) {
            // Takes the text between the first '(' and the final character, e.g.
            // window.Capacitor.fromNative({...}) gives {...}.
            JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
            if (callbackId.equals(answer.getString("callbackId"))) got.add(answer);
        }
        return got;
    }

    /** The host's part: Robolectric has no WebView provider, so no service worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Returns no settings and ignores the client, which is enough for the bridge's setup
            // to go on.
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /** Keeps every answer that the bridge hands to the page's window.Capacitor.fromNative. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Keeps the shadow's usual handling, then records only bridge replies.
            super.evaluateJavascript(script, callback);
            if (script.startsWith("window.Capacitor.fromNative(")) answers.add(script);
        }
    }
}
