/*
 * Downloads APK files from URLs to external storage on background threads, shows a custom progress
 * notification for each, and opens the package installer when a file is complete. downApk turns
 * away a URL already in urlSet, otherwise it starts an ApkDownloadInstall whose worker thread
 * streams the file and posts messages to a Handler. That handler redraws the notification, or on
 * finish or failure cancels it, removes the URL from urlSet and then installs the file or shows a
 * toast. urlSet and listInfo are shared by every download of the single instance.
 */
package com.miridor.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lannedor.app.adagamecenter.R;
import com.miridor.utils.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApkDownloadMannager {
    private static ApkDownloadMannager mInstance = null;
    /**
     * URLs with a download in progress; only the handler removes an entry, on completion or
     * failure, after which the same URL can be downloaded again.
     */
    private Set<String> urlSet = new HashSet<>();
    /**
     * Every download started so far, never removed; its size gives the next notification id.
     */
    private List<ApkDownloadInstall> listInfo = null;

    public static ApkDownloadMannager getInstance() {
        if (mInstance == null) {
            mInstance = new ApkDownloadMannager();
        }
        return mInstance;
    }

    public void downApk(Context context, String url) {
        if (this.urlSet.contains(url)) {
            ShowToast("已经在下载中了", context);
            return;
        }
        this.urlSet.add(url);
        if (this.listInfo == null) {
            this.listInfo = new ArrayList<>();
        }
        ApkDownloadInstall downItem = new ApkDownloadInstall();
        // The size is read before the add, so the first download gets id 0, the second 1, and so
        // on.
        downItem.download(context, url, this.listInfo.size());
        this.listInfo.add(downItem);
    }

    public class ApkDownloadInstall {
        private static final int DOWN_OVER = 1;
        private static final int DOWN_UPDATE = 0;
        private static final int DOWN_FAIL = 2;
        private String apkDownloadPath;
        /**
         * Percentage shown in the notification; it starts at 1, so the bar shows 1% before any
         * data arrives.
         */
        int handmsg = 1;
        private Context context;
        private int notificationId;
        private NotificationManager notificationManager = null;
        private int progress;
        private String saveFileName;
        private String savePath;

        public void download(Context context, String url, int notificationId) {
            this.context = context;
            this.notificationId = notificationId;
            // "notification" is the value of Context.NOTIFICATION_SERVICE.
            this.notificationManager = (NotificationManager) context.getSystemService("notification");
            this.notification = new Notification();
            this.apkDownloadPath = url;
            this.savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/appbox/apk/";
            // The file name is MD5.encode of the URL plus ".apk", placed in the appbox/apk folder
            // of external storage.
            this.saveFileName = this.savePath + MD5.encode(url) + ".apk";
            ApkDownloadMannager.this.ShowToast("开始下载...", context);
            // The view and the notification must be ready before the worker thread starts, because
            // its update messages make the handler call setNotificationBar, which uses both.
            this.remoteView = new RemoteViews(context.getPackageName(), R.layout.miridor_download_progress);
            this.notification.icon = R.drawable.ada_apk_down;
            this.remoteView.setImageViewResource(R.id.download_progress_img, R.drawable.ada_apk_down);
            new Thread(this.mdownApkRunnable).start();
            setNotificationBar();
        }

        private void setNotificationBar() {
            // The maximum is 100, so handmsg reads directly as a percentage.
            this.remoteView.setProgressBar(R.id.download_progressbar, 100, this.handmsg, false);
            this.remoteView.setTextViewText(R.id.download_progress_text, this.handmsg + "%");
            this.notification.contentView = this.remoteView;
            this.notificationManager.notify(this.notificationId, this.notification);
        }

        private void installApk() {
            File apkfile = new File(this.saveFileName);
            if (!apkfile.exists()) {
                ApkDownloadMannager.this.ShowToast("要安装的文件不存在，请检查路径", this.context);
                return;
            }
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
            this.context.startActivity(intent);
        }

        /**
         * Deletes depth first, children before their directory, because a directory must be empty
         * to be removed; returns false only when the path does not exist and ignores the result of
         * each delete.
         */
        public boolean deleteAllFilesOfDir(File path) {
            if (!path.exists()) {
                return false;
            }
            if (path.isFile()) {
                path.delete();
            } else {
                File[] files = path.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteAllFilesOfDir(files[i]);
                }
                path.delete();
            }
            return true;
        }

        private Notification notification = null;
        private RemoteViews remoteView = null;

        private Runnable mdownApkRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(ApkDownloadInstall.this.apkDownloadPath);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // The length from the response header is the divisor for the progress
                    // percentage.
                    int length = conn.getContentLength();
                    InputStream is = conn.getInputStream();
                    File file = new File(ApkDownloadInstall.this.savePath);
                    Log.e("test", String.valueOf(file.exists()));
                    if (!file.exists()) {
                        Log.e("test1", String.valueOf(file.exists()));
                        // mkdirs creates the whole folder chain when it is missing.
                        file.mkdirs();
                        Log.e("test2", String.valueOf(file.exists()));
                    }
                    Log.e("test3", ApkDownloadInstall.this.saveFileName);
                    FileOutputStream fos = new FileOutputStream(ApkDownloadInstall.this.saveFileName);
                    int count = 0;
                    byte[] buf = new byte[1024];
                    while (true) {
                        int numread = is.read(buf);
                        count += numread;
                        // For a length of 2048000, after 1024000 bytes count / length is 0.5,
                        // giving 50.
                        ApkDownloadInstall.this.progress = (int) (((float) count / length) * 100.0f);
                        // Progress updates are posted one percent at a time
                        if (ApkDownloadInstall.this.handmsg < ApkDownloadInstall.this.progress) {
                            // When one read moves progress from 1 to 10, handmsg becomes 2, and it
                            // rises by one on each following read, so the bar lags and then
                            // catches up.
                            ApkDownloadInstall.this.handmsg = ApkDownloadInstall.this.handmsg + 1;
                            ApkDownloadInstall.this.mHandler.sendEmptyMessage(DOWN_UPDATE);
                        }
                        // The loop ends only here, once read returns no bytes at the end of the
                        // stream, so the data check comes before the write.
                        if (numread <= 0) {
                            ApkDownloadInstall.this.mHandler.sendEmptyMessage(DOWN_OVER);
                            fos.close();
                            is.close();
                            return;
                        }
                        // Only the bytes actually read are written, so a short final read adds no
                        // stale buffer data.
                        fos.write(buf, 0, numread);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // Both failure paths post DOWN_FAIL so the handler can cancel the notification
                    // and free the URL.
                    ApkDownloadInstall.this.mHandler.sendEmptyMessage(DOWN_FAIL);
                } catch (IOException e2) {
                    e2.printStackTrace();
                    ApkDownloadInstall.this.mHandler.sendEmptyMessage(DOWN_FAIL);
                    Log.e("test", String.valueOf(e2.getMessage()));
                }
            }
        };
        /**
         * A Handler built without a Looper is tied to the thread that creates ApkDownloadInstall,
         * so all notification, urlSet and install work from these messages runs on that thread.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case DOWN_UPDATE:
                        ApkDownloadInstall.this.setNotificationBar();
                        super.handleMessage(msg);
                        return;
                    case DOWN_OVER:
                        ApkDownloadInstall.this.notificationManager.cancel(ApkDownloadInstall.this.notificationId);
                        // Removing the URL before installing lets downApk accept it again.
                        ApkDownloadMannager.this.urlSet.remove(ApkDownloadInstall.this.apkDownloadPath);
                        ApkDownloadInstall.this.installApk();
                        return;
                    case DOWN_FAIL:
                        ApkDownloadInstall.this.notificationManager.cancel(ApkDownloadInstall.this.notificationId);
                        ApkDownloadMannager.this.urlSet.remove(ApkDownloadInstall.this.apkDownloadPath);
                        ApkDownloadMannager.this.ShowToast("下载失败", ApkDownloadInstall.this.context);
                        return;
                    default:
                        return;
                }
            }
        };
    }

    /**
     * String.valueOf lets any object be passed as the message.
     */
    private void ShowToast(Object msg, Context context) {
        Toast.makeText(context, String.valueOf(msg), Toast.LENGTH_SHORT).show();
    }
}
