/*
 * Lets the web layer download an app update and then install it. download runs on a background
 * thread: it fetches a build over HTTPS into a temporary file in the cache directory, sends
 * progress events, checks the file and renames it to a fixed name. install checks that same file
 * again and opens either the system package installer or the settings screen where installs can be
 * allowed. The downloading flag is shared by both calls: it allows one download at a time, and
 * install refuses to run while a download is running.
 */
package com.talrito.matgo;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {
    /**
     * Claimed by compareAndSet in download and cleared when the worker thread ends; install only
     * reads it.
     */
    private final AtomicBoolean downloading = new AtomicBoolean(false);

    /**
     * One fixed location is used by both download and install, so each successful download
     * replaces the previous file.
     */
    private File apk() {
        return new File(getContext().getCacheDir(), "updates/talrito-update.apk");
    }

    @PluginMethod
    public void download(PluginCall call) {
        // A missing, zero or negative versionCode is rejected before the flag is claimed or a
        // thread is started.
        Integer version = call.getInt("versionCode");
        if (version == null || version <= 0) {
            call.reject("잘못된 버전입니다.");
            return;
        }
        // Atomically claims the flag; a second call while the first is still running is rejected
        // instead of writing to the same part file.
        if (!downloading.compareAndSet(false, true)) {
            call.reject("이미 다운로드 중입니다.");
            return;
        }
        new Thread(() -> {
            File target = apk();
            // Data goes to a separate part file and is renamed to the final name only after the
            // size and package checks pass, so install never sees a half-written file.
            File part = new File(target.getParentFile(), "download.part");
            HttpsURLConnection connection = null;
            try {
                if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) throw new Exception("저장 공간을 확인해주세요.");
                // The old file is removed first, so a failed download leaves nothing for install
                // to accept.
                if (target.exists() && !target.delete()) throw new Exception("이전 업데이트 파일을 정리하지 못했어요.");
                URL url = new URL("https://updates.example/downloads/talrito-matgo-test.apk?download=1&v=" + version);
                connection = (HttpsURLConnection) url.openConnection();
                // Redirects are not followed, so any 3xx reply fails the status check below like
                // any other non-200 code.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15_000); connection.setReadTimeout(20_000);
                // Asks for an uncompressed body so that the Content-Length value matches the
                // number of bytes actually read.
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new Exception("다운로드 서버에 연결하지 못했어요.");
                long total = connection.getContentLengthLong(), received = 0, lastEvent = 0;
                // An unknown length (reported as -1) or a body over 200 MiB is refused before
                // anything is written.
                if (total <= 0 || total > 200L * 1024 * 1024) throw new Exception("설치 파일 크기를 확인할 수 없어요.");
                try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part)) {
                    byte[] buffer = new byte[65536]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Stops as soon as the server sends more bytes than it announced.
                        received += read; if (received > total) throw new Exception("설치 파일 크기가 올바르지 않아요.");
                        output.write(buffer, 0, read); long now = System.currentTimeMillis();
                        // Progress events are sent at most once per 150 ms, plus one final event
                        // when all bytes are in; for example, 52,428,800 of 104,857,600 bytes
                        // gives percent 50.
                        if (now - lastEvent > 150 || received == total) {
                            lastEvent = now; JSObject event = new JSObject();
                            event.put("received", received); event.put("total", total);
                            event.put("percent", (int)(100 * received / total));
                            getActivity().runOnUiThread(() -> notifyListeners("progress", event));
                        }
                    }
                    // Forces the written bytes to storage before the file is parsed and renamed.
                    output.getFD().sync();
                }
                // A stream that ends early leaves received below total and is rejected here.
                if (received != total) throw new Exception("다운로드가 끊겼어요. 다시 시도해주세요.");
                // Passing the requested version makes validate require an exact match with the
                // archive's version code.
                validate(part, version);
                if (!part.renameTo(target)) throw new Exception("설치 파일을 저장하지 못했어요.");
                JSObject result = new JSObject(); result.put("ready", true); downloading.set(false); call.resolve(result);
            } catch (Exception error) {
                // Any failure discards the part file and rejects with the exception's message, or
                // a generic one if it has none.
                part.delete(); call.reject(error.getMessage() == null ? "다운로드에 실패했어요." : error.getMessage());
            } finally {
                if (connection != null) connection.disconnect();
                // Runs on every exit path, so a failure never leaves later downloads blocked.
                downloading.set(false);
            }
        }, "talrito-update").start();
    }

    // Accepts the archive only if it is a newer build of this package signed with the same keys.
    private void validate(File file, long expected) throws Exception {
        PackageManager packageManager = getContext().getPackageManager();
        // API 28 and later expose signers through signingInfo, while older releases use the
        // signatures field, so each lookup below branches on the same check.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo incoming = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = packageManager.getPackageInfo(getContext().getPackageName(), flags);
        if (incoming == null || !installed.packageName.equals(incoming.packageName)) throw new Exception("달빛 맞고 설치 파일이 아니에요.");
        long nextVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? incoming.getLongVersionCode() : incoming.versionCode;
        long currentVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.getLongVersionCode() : installed.versionCode;
        // The archive must be strictly newer than the installed build, and an expected value of 0
        // skips the exact match; for example, with installed 17 and archive 18, expected 18 passes
        // and expected 19 fails.
        if (nextVersion <= currentVersion || (expected > 0 && nextVersion != expected)) {
            throw new Exception("새 버전 정보가 바뀌었어요. 업데이트를 다시 확인해주세요.");
        }
        Signature[] incomingSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? incoming.signingInfo.getApkContentsSigners() : incoming.signatures;
        Signature[] installedSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        // Both sides must have the same nonzero number of signers, and the loop below then
        // requires each incoming signer to be among the installed ones.
        if (incomingSignatures == null || installedSignatures == null || incomingSignatures.length != installedSignatures.length || incomingSignatures.length == 0) {
            throw new Exception("앱 서명을 확인하지 못했어요.");
        }
        for (Signature signature : incomingSignatures) if (!Arrays.asList(installedSignatures).contains(signature)) throw new Exception("앱 서명이 일치하지 않아요.");
    }

    @PluginMethod
    public void install(PluginCall call) {
        // Refused while a download runs, because the file at apk() may be deleted or replaced at
        // that time.
        if (downloading.get()) {
            call.reject("다운로드가 끝날 때까지 기다려주세요.");
            return;
        }
        try {
            // Checks the stored file again at install time, passing 0 so that any version newer
            // than the installed one is accepted.
            validate(apk(), 0);
            getActivity().runOnUiThread(() -> {
                try {
                    JSObject result = new JSObject();
                    // On API 26 and later the user must allow this app to install packages; if
                    // that is not granted, the settings page for this package opens and the call
                    // resolves with needsPermission instead of failing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
                        getActivity().startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getContext().getPackageName())));
                        result.put("needsPermission", true);
                    } else {
                        // The cache file is shared through the app's FileProvider authority, with
                        // read permission granted to the installer activity.
                        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk());
                        Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getActivity().startActivity(intent); result.put("installerOpened", true);
                    }
                    call.resolve(result);
                } catch (Exception ex) {
                    call.reject("설치 화면을 열지 못했어요. 다시 시도해주세요.");
                }
            });
        } catch (Exception error) {
            call.reject(error.getMessage() == null ? "설치 파일을 다시 받아주세요." : error.getMessage());
        }
    }
}
