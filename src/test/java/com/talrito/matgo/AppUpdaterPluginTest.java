/*
 * Runs the AppUpdater plugin end to end against a local HTTPS update server. It checks progress
 * events, where the downloaded archive is stored, the unknown-sources permission step and the
 * installer intent. It also checks that missing files, wrong versions and foreign signers are
 * refused. Each test first makes the installed app report the release test key's signers, so an
 * archive signed with that key is accepted and one signed by "other" is refused. Every download
 * replaces the previous server and waits for the update worker thread to end before it returns.
 */
package com.talrito.matgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.util.apk.ShadowMemoryMappedFileDataSource;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import java.io.File;
import java.util.List;

import updates.UpdateServer;

// Robolectric's Conscrypt client and the JDK server end in a reset: the JDK's client is used.
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = {ShadowMemoryMappedFileDataSource.class, AppUpdaterPluginTest.ArchiveSigningInfo.class})
public class AppUpdaterPluginTest extends BridgeTest {
    // Made by scripts/build-android.sh: the keys, and this app at versionCode 18 signed by each.
    private static final File KEYS = new File("target/updates");
    // Static so that the next download can stop the server a previous one started, even across
    // tests, which frees port 443 before a new server binds it.
    private static UpdateServer server;

    // Runs after BridgeTest.startApp, since JUnit runs a superclass's @Before methods first, so
    // activity already exists here.
    @Before
    public void signInstalledApp() throws Exception {
        PackageManager packages = activity.getPackageManager();
        SigningInfo signer = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signer)).setSignatures(packages.getPackageArchiveInfo(
            KEYS + "/release/talrito-matgo-test.apk", PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners());
        // Puts those signers on the installed package's record in the shadow package manager.
        shadowOf(packages).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signer;
    }

    @Test
    public void downloadsWithProgressThenOpensTheInstaller() throws Exception {
        // Calling install before any download must fail with the not-an-install-file error.
        assertEquals("달빛 맞고 설치 파일이 아니에요.", error(call("AppUpdater", "install", "{}")));
        // Registers for progress events; every event answer arrives under this callback id.
        String listener = send("AppUpdater", "addListener", "{\"eventName\":\"progress\"}");
        assertTrue(download("release", 18).getJSONObject("data").getBoolean("ready"));
        List<JSONObject> progress = answers(listener);
        JSONObject last = progress.get(progress.size() - 1).getJSONObject("data");
        long size = new File(KEYS, "release/talrito-matgo-test.apk").length();
        // The last progress event gives received and total as the archive's byte count and percent
        // as 100, e.g. "5000 5000 100" for a 5000-byte archive.
        assertEquals(size + " " + size + " 100", last.getLong("received") + " " + last.getLong("total") + " " + last.getInt("percent"));
        // The whole archive lands in cache/updates/talrito-update.apk.
        assertEquals(size, new File(activity.getCacheDir(), "updates/talrito-update.apk").length());

        // Without permission to install unknown apps, install answers needsPermission and opens
        // that setting for this package.
        assertTrue(call("AppUpdater", "install", "{}").getJSONObject("data").getBoolean("needsPermission"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES + " package:com.talrito.matgo", settings.getAction() + " " + settings.getData());

        // Once the permission is granted, the same call opens the installer instead.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(call("AppUpdater", "install", "{}").getJSONObject("data").getBoolean("installerOpened"));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive", installer.getAction() + " " + installer.getType());
        // The archive is handed over through the app's FileProvider with read permission, not as a
        // file path.
        assertTrue(installer.getDataString().startsWith("content://com.talrito.matgo.fileprovider/"));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void downloadRefusesAMissingFileAnotherVersionAndAnotherSigner() throws Exception {
        // The "none" folder doesn't exist, so the server answers 404, and the plugin is expected
        // to report this as a failure to reach the server.
        assertEquals("다운로드 서버에 연결하지 못했어요.", error(download("none", 18)));
        // Asking for versionCode 19 while the served archive is at 18 is refused as changed
        // version info.
        assertEquals("새 버전 정보가 바뀌었어요. 업데이트를 다시 확인해주세요.", error(download("release", 19)));
        // Both failures leave the updates cache folder empty; the folder must exist, since list()
        // gives null otherwise.
        assertEquals(0, new File(activity.getCacheDir(), "updates").list().length);
        // An archive at the right version but signed by another key is refused for its signature.
        assertEquals("앱 서명이 일치하지 않아요.", error(download("other", 18)));
    }

    /** Downloads from a server of the archive that signer signed ("none": none). */
    private JSONObject download(String signer, int versionCode) throws Exception {
        // Frees port 443, which the previous server still holds.
        if (server != null) server.stop();
        // Serves the signer's folder over TLS, using the release.p12 key store as the server's key
        // material.
        server = new UpdateServer(new File(KEYS, signer), new File(KEYS, "release.p12"), "testpass".toCharArray());
        JSONObject answer = call("AppUpdater", "download", "{\"versionCode\":" + versionCode + "}");
        // The worker clears its busy flag just after it answers a failure.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("talrito-update")) thread.join();
        return answer;
    }

    /** The host's part: an archive's signers are those its parsed signing details hold. */
    @Implements(SigningInfo.class)
    public static class ArchiveSigningInfo extends ShadowSigningInfo {
        @RealObject
        private SigningInfo real;

        /**
         * Signatures set through setSignatures win. When none are set, as for archive info from
         * getPackageArchiveInfo, it falls back to the real object's parsed signing details.
         */
        @Implementation
        protected Signature[] getApkContentsSigners() {
            Signature[] stored = super.getApkContentsSigners();
            return stored != null ? stored : real.getSigningDetails().getSignatures();
        }
    }
}
