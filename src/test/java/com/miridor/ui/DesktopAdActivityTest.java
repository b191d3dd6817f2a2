package com.miridor.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.lannedor.app.adagamecenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DesktopAdActivityTest {
    private static DesktopAdActivity launch() {
        return Robolectric.buildActivity(DesktopAdActivity.class).setup().get();
    }

    private static WebContainer webview(DesktopAdActivity activity) {
        return activity.findViewById(R.id.desktop_ad_webview);
    }

    @Test
    public void startShowsTheAdPage() {
        DesktopAdActivity activity = launch();
        assertEquals("http://localhost:8080/", shadowOf(webview(activity)).getLastLoadedUrl());
    }
}
