/*
 * A WebView that keeps followed links inside itself and offers back() for stepping through its
 * page history.
 */
package com.miridor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebContainer extends WebView {
    public WebContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Links open inside this view, so that the back key has a page history to go back through.
        setWebViewClient(new WebViewClient());
    }

    /**
     * Delegates to goBack(), which does nothing on the first page.
     */
    public void back() {
        goBack();
    }
}
