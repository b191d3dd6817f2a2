/*
 * Robolectric tests for DesktopAdActivity: the page it loads, back-key handling, handing off page
 * downloads and the rating prompt kept in the user_data preferences. Helpers launch a fully set-up
 * activity, find its WebContainer, send a back press as a down/up pair, and open the same
 * preferences the activity uses.
 */
package com.miridor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.text.format.Time;
import android.view.KeyEvent;

import com.lannedor.app.adagamecenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DesktopAdActivityTest {
    private static DesktopAdActivity launch() {
        return Robolectric.buildActivity(DesktopAdActivity.class).setup().get();
    }

    private static WebContainer webview(DesktopAdActivity activity) {
        return activity.findViewById(R.id.desktop_ad_webview);
    }

    /**
     * A full key press is a down event followed by an up event, so both are sent.
     */
    private static void pressBack(DesktopAdActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static SharedPreferences userData() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_data", Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsTheAdPage() {
        DesktopAdActivity activity = launch();
        assertEquals("http://localhost:8080/", shadowOf(webview(activity)).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackAPageThenLeavesOnlyOnASecondPress() {
        DesktopAdActivity activity = launch();
        WebContainer webview = webview(activity);
        // Two history entries let the first press go back a page instead of showing the exit
        // toast.
        shadowOf(webview).pushEntryToHistory("http://localhost:8080/");
        shadowOf(webview).pushEntryToHistory("http://localhost:8080/next");
        pressBack(activity);
        assertEquals(1, shadowOf(webview).getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());

        // With one entry left, the press shows the exit toast and keeps the activity open; an
        // immediate third press finishes it.
        pressBack(activity);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDownloadOnThePageOpensItsUrl() {
        DesktopAdActivity activity = launch();
        // The activity set this listener on its WebContainer. A download is handed on as an
        // ACTION_VIEW intent for its URL rather than fetched here.
        shadowOf(webview(activity)).getDownloadListener()
                .onDownloadStart("http://localhost:8080/game.apk", "", "", "application/vnd.android.package-archive", 5000);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://localhost:8080/game.apk"), intent.getData());
    }

    @Test
    public void noRatingPromptOnTheFirstLaunchNorAgainTheSameDay() {
        // Neither the first launch nor a second launch on the same day shows a dialog.
        launch();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aLaunchOnAnotherDayAsksForARatingUntilOneIsGiven() {
        Time now = new Time();
        now.setToNow();
        // monthDay % 28 + 1 always differs from today: day 5 gives 6, day 28 gives 1 and day 31
        // gives 4.
        int anotherDay = now.monthDay % 28 + 1;
        userData().edit().putInt("month_day", anotherDay).commit();
        DesktopAdActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(dialog).getTitle());
        assertEquals("赏个好评吧，攒人品哦！", shadowOf(dialog).getMessage());

        // Once the main looper runs its pending work, the positive button has stored evaluate=true
        // and opened the market page for this package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(userData().getBoolean("evaluate", false));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.lannedor.app.adagamecenter"), market.getData());
        // The flags are compared exactly, so any extra flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET, market.getFlags());

        // The stored day differs from today again, yet with evaluate set no new dialog is built
        // and the latest one is still the old dialog.
        userData().edit().putInt("month_day", anotherDay).commit();
        launch();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
