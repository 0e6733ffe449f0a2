/*
 * Checks that a started app answers calls to both of its plugins through the bridge: one with
 * data, one with an error.
 */
package com.talrito.matgo;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends BridgeTest {
    @Test
    public void startedAppAnswersBothPluginsThroughTheBridge() throws Exception {
        JSONObject insets = call("SafeArea", "getInsets", "{}");
        assertEquals("{\"top\":0,\"right\":0,\"bottom\":0,\"left\":0}", insets.getJSONObject("data").toString());
        // A versionCode of 0 is refused with the invalid-version error.
        assertEquals("잘못된 버전입니다.", error(call("AppUpdater", "download", "{\"versionCode\":0}")));
    }
}
