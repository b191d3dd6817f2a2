/*
 * Robolectric tests for ApkDownloadMannager against a local HTTP server that serves one fixed
 * 6000-byte file at /game.apk. Each test launches DesktopAdActivity as the Context and calls
 * downApk through the shared instance. The download finishes asynchronously, so tests poll with
 * idleUntil, which runs pending main-looper work between checks. They check the toasts, the
 * progress notification, the file saved under the MD5-based name, the install intent and the
 * recursive folder delete.
 */
package com.miridor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lannedor.app.adagamecenter.R;
import com.miridor.utils.MD5;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloadMannagerTest {
    private final byte[] apk = new byte[6000];
    private HttpServer server;

    @Before
    public void serveTheApk() throws Exception {
        // Seed 7 gives the same bytes on every run, so a byte mismatch points at the download, not
        // the data.
        new Random(7).nextBytes(apk);
        // Port 0 lets the system pick a free port, and the tests read it back through getAddress()
        // to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(apk);
            }
        });
        server.start();
    }

    @After
    public void stopServing() {
        // A delay of 0 stops the server at once, so each test starts with a fresh one.
        server.stop(0);
    }

    @Test
    public void downApkSavesTheApkOnceThenOpensTheInstaller() throws Exception {
        Activity activity = Robolectric.buildActivity(DesktopAdActivity.class).setup().get();
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";

        ApkDownloadMannager.getInstance().downApk(activity, url);
        assertEquals("开始下载...", ShadowToast.getTextOfLatestToast());
        // The first notification is the progress one; inflating its RemoteViews shows its percent
        // text right after the call.
        Notification progress = notifications.getAllNotifications().get(0);
        View bar = progress.contentView.apply(activity, null);
        assertEquals("1%", ((TextView) bar.findViewById(R.id.download_progress_text)).getText().toString());

        // A second call for a URL that is still downloading is refused: the refusal toast appears
        // and no second notification is added.
        ApkDownloadMannager.getInstance().downApk(activity, url);
        assertEquals("已经在下载中了", ShadowToast.getTextOfLatestToast());
        assertEquals(1, notifications.size());

        // The progress notification is removed when the download ends, so its absence marks
        // completion.
        idleUntil(() -> notifications.size() == 0);
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The file is expected at appbox/apk/<MD5 of url>.apk under external storage, so one URL
        // always maps to one file.
        File saved = new File(Environment.getExternalStorageDirectory(), "appbox/apk/" + MD5.encode(url) + ".apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        assertEquals(0, notifications.size());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(saved), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // After completion the same URL starts again, so a finished download must leave no
        // in-progress record.
        ApkDownloadMannager.getInstance().downApk(activity, url);
        assertEquals("开始下载...", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> notifications.size() == 0);
    }

    @Test
    public void aFailedDownloadIsCancelledAndCanBeTriedAgainBesideALongerUrl() throws Exception {
        Activity activity = Robolectric.buildActivity(DesktopAdActivity.class).setup().get();
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
        // Dropping the last character gives a path that does not match the /game.apk context, so
        // the server answers 404; it is also a prefix of url.
        String missing = url.substring(0, url.length() - 1);

        ApkDownloadMannager.getInstance().downApk(activity, url);
        // The shorter URL gets the start toast even though url is still running, so in-progress
        // URLs must be matched exactly, not by prefix.
        ApkDownloadMannager.getInstance().downApk(activity, missing);
        assertEquals("开始下载...", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> notifications.size() == 0);
        assertTrue(ShadowToast.showedToast("下载失败"));

        // The failed URL can be started again, so a failure also clears its in-progress record.
        ApkDownloadMannager.getInstance().downApk(activity, missing);
        assertEquals("开始下载...", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> notifications.size() == 0);
        assertEquals(0, notifications.size());
    }

    @Test
    public void deleteAllFilesOfDirDeletesAFolderWithAllInItButNoMissingPath() throws Exception {
        File folder = Files.createTempDirectory("apk").toFile();
        new File(folder, "old/older").mkdirs();
        new File(folder, "old/older/a.apk").createNewFile();
        new File(folder, "b.apk").createNewFile();
        // ApkDownloadInstall is an inner class and needs an outer instance, which getInstance()
        // supplies.
        ApkDownloadMannager.ApkDownloadInstall install = ApkDownloadMannager.getInstance().new ApkDownloadInstall();

        // Returns true after removing the nested folders, the files and the folder itself, and
        // false once the path no longer exists.
        assertTrue(install.deleteAllFilesOfDir(folder));
        assertFalse(folder.exists());
        assertFalse(install.deleteAllFilesOfDir(folder));
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 s in all. It does not fail on timeout, so
     * the assertion that follows catches a download that never finished.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
