/*
 * Runs the app's update check against a local HttpServer that answers the version file request
 * with JSON, and follows the result. With a newer version a dialog opens, Update enqueues a
 * download, and a completion broadcast for that download starts the install. Ignore closes the
 * dialog, and the Chinese locale swaps in the Chinese note. The same version shows no dialog, and
 * no server gives a network toast. The check starts only once the storage permission is granted,
 * and a denial offers the settings screen. served counts answered requests, so tests can wait on
 * the request or prove none was made.
 */
package com.example.usung.toolkit.utils;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Settings;

import com.example.usung.toolkit.MainActivity;
import com.example.usung.toolkit.R;
import com.example.usung.toolkit.ServiceHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update check against a server of the test's own on this machine, which the hosts setting
 * (stubs/hosts) names updates.example.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomUpdateAppHelperTest {
    private final ServiceHost host = new ServiceHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Incremented only after the response is written and closed, so a nonzero count means the
     * app's answer has been fully sent.
     */
    private final AtomicInteger served = new AtomicInteger();
    /**
     * Null when no server is running; tearDown checks this, and the test that stops the server
     * itself sets it back to null.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 stops at once, freeing port 80 for the next test.
            server.stop(0);
        }
    }

    /** Serves android/ToolKitTxt.txt for the given version, as the update server does. */
    private void serve(int versionCode) throws Exception {
        // versionName is the code plus .0, so serving 2 gives the dialog title New version 2.0
        // found. The body carries a Chinese and an English note and the download URL.
        byte[] body = ("{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionCode + ".0\","
                + "\"releaseTime\":\"2026-12-17\",\"releaseNote\":\"修复问题\",\"releaseNote_en\":\"Fixes\","
                + "\"releaseApp_en\":\"Download\",\"releaseUrl\":\"http://updates.example/android/ToolKit.apk\"}")
                .getBytes(StandardCharsets.UTF_8);
        // Port 80 is the default for http, so requests for the update host without a port reach
        // this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/android/ToolKitTxt.txt", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            served.incrementAndGet();
        });
        server.start();
    }

    private MainActivity startGranted() {
        // Granted before the activity is built, so the check starts during setup rather than
        // waiting for a permission result.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Dialog waitForDialog() throws Exception {
        host.waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        // Dialog views are looked up through the window's decor view.
        return ServiceHost.text(dialog.getWindow().getDecorView(), id);
    }

    /** Lets the answer that the server already sent reach the app. */
    private void settle() throws Exception {
        host.waitFor("the request", () -> served.get() > 0);
        // Five rounds of 100 ms sleep and pump, about half a second, give any dialog from the
        // answer time to appear before its absence is asserted.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            host.pump();
        }
    }

    @Test
    public void newerVersionOpensTheDialogAndUpdateDownloadsAndInstalls() throws Exception {
        serve(2);
        startGranted();
        Dialog dialog = waitForDialog();
        assertEquals("New version 2.0 found", text(dialog, R.id.title));
        assertEquals("Release time: 2026-12-17", text(dialog, R.id.time));
        assertEquals("Fixes", text(dialog, R.id.feature));

        host.click(dialog.findViewById(R.id.update));
        // Update closes the dialog and enqueues the download; the first row of the download query
        // holds its URL and id.
        assertFalse(dialog.isShowing());
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        long id;
        try (Cursor cursor = downloads.query(new DownloadManager.Query())) {
            assertTrue(cursor.moveToFirst());
            assertEquals("http://updates.example/android/ToolKit.apk",
                    cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)));
            id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        }

        shadowOf(app).clearNextStartedActivities();
        // A completion for a different id (id + 1) must start nothing.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        host.pump();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Marks the real download successful; its completion broadcast then opens the package
        // installer on the downloaded file's URI.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        host.pump();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(downloads.getUriForDownloadedFile(id), install.getData());
    }

    @Test
    public void chineseAppShowsTheChineseNotesAndIgnoreCloses() throws Exception {
        serve(2);
        // Switching the language before the activity is built makes the dialog use the Chinese
        // note rather than the English one.
        LanguageUtil.changeAppLanguage(Locale.SIMPLIFIED_CHINESE, false);
        startGranted();
        Dialog dialog = waitForDialog();
        assertEquals("修复问题", text(dialog, R.id.feature));
        host.click(dialog.findViewById(R.id.ignore));
        assertFalse(dialog.isShowing());
        // Ignore enqueues no download.
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void sameVersionOpensNoDialogAndNoServerGivesTheNetworkToast() throws Exception {
        // Version 1 opens no dialog; settle proves the answer arrived before that absence is
        // asserted.
        serve(1);
        startGranted();
        settle();
        assertNull(ShadowDialog.getLatestDialog());

        // With the server gone the request fails, and a new main screen shows the network toast.
        server.stop(0);
        server = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        host.waitFor("the network toast", () -> "Network not activated".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deniedPermissionPromptsForSettingsAndGrantedStartsTheCheck() throws Exception {
        serve(1);
        // Built without the permission, so no request is made until a result arrives.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Request code 100 with a denial opens a prompt, whose positive button opens this app's
        // details page in the system settings.
        main.onRequestPermissionsResult(100, storage, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog prompt = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.permission_prompt), prompt.getMessage().toString());
        shadowOf(app).clearNextStartedActivities();
        host.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.example.usung.toolkit", settings.getDataString());
        assertEquals(0, served.get());

        // Once granted, exactly one request reaches the server.
        main.onRequestPermissionsResult(100, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        host.waitFor("the check", () -> served.get() == 1);
    }
}
