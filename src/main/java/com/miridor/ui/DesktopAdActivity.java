/*
 * Shows a web page, whose address comes from a string resource, in a WebContainer and triggers the
 * daily rating prompt. Downloads started by the page are handed to the system through a VIEW
 * intent. The back key steps back through web history first and closes the activity only after a
 * second press.
 */
package com.miridor.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.widget.Toast;

import com.lannedor.app.adagamecenter.R;
import com.miridor.fun.GuideEvalute;

public class DesktopAdActivity extends Activity {
    private long mExitTime;
    private WebContainer webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.miridor_activity_desktop_ad);
        this.webview = findViewById(R.id.desktop_ad_webview);
        this.webview.requestFocus();
        this.webview.loadUrl(getString(R.string.desktop_ad_url));
        // Without this listener a download link in the page would not start anything; with it the
        // URL leaves the web view.
        this.webview.setDownloadListener(new MyWebViewDownLoadListener());
        GuideEvalute.getInstance().showGuideEvalute(this);
    }

    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            // The URL goes to whichever app handles VIEW for it; the user agent, MIME type and
            // length are not used.
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            DesktopAdActivity.this.startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // True tells the system the key was consumed, so the activity stays open.
        boolean isHandle = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!this.webview.canGoBack()) {
                    // Back must be pressed twice within two seconds to leave
                    if (System.currentTimeMillis() - this.mExitTime > 2000) {
                        Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                        this.mExitTime = System.currentTimeMillis();
                    } else {
                        isHandle = super.onKeyDown(keyCode, event);
                    }
                } else {
                    // With history present the key only navigates the page and never exits.
                    this.webview.back();
                }
                break;
            default:
                // Keys other than back keep the default Activity behaviour.
                isHandle = super.onKeyDown(keyCode, event);
                break;
        }
        return isHandle;
    }

    /**
     * The lifecycle overrides only call super and add no behaviour.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
