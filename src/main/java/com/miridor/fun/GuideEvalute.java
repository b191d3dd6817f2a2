/*
 * Prompts the user to rate the app in the market app, keeping all of its state in the private
 * "user_data" preferences of the given activity. showGuideEvalute compares today's day of month
 * with the one stored on the last call and shows the dialog only when they differ. Accepting the
 * dialog sets the "evaluate" flag and then opens the market listing, so every later call returns
 * at once.
 */
package com.miridor.fun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.Time;

import com.lannedor.app.adagamecenter.R;

public class GuideEvalute {
    /**
     * Lazily created shared instance; it holds no fields of its own, so all state lives in the
     * preferences.
     */
    private static GuideEvalute mInstance = null;

    public static GuideEvalute getInstance() {
        if (mInstance == null) {
            mInstance = new GuideEvalute();
        }
        return mInstance;
    }

    // Asks for a rating at most once per change of day of month, until the user has agreed once.
    public void showGuideEvalute(final Activity myMainActivity) {
        SharedPreferences shareData = myMainActivity.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        if (!shareData.getBoolean("evaluate", false)) {
            Time t = new Time();
            t.setToNow();
            int thisMonthDay = t.monthDay;
            // The default is today, so the first call never prompts: the first call on day 5 reads
            // 5, stores 5 and shows nothing, while a later call on day 6 reads 5, stores 6 and
            // shows the dialog.
            int lastMonthDay = shareData.getInt("month_day", thisMonthDay);
            SharedPreferences.Editor shareDataEdit = myMainActivity.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
            // The day is stored before the comparison and whichever button is chosen, so a
            // dismissed prompt waits for the next change of day.
            shareDataEdit.putInt("month_day", thisMonthDay);
            shareDataEdit.commit();
            if (thisMonthDay != lastMonthDay) {
                showEvaluateDialog(myMainActivity);
            }
        }
    }

    private void showEvaluateDialog(final Activity myMainActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(myMainActivity);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle("提示");
        builder.setMessage("赏个好评吧，攒人品哦！");
        builder.setPositiveButton("欣然前往", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GuideEvalute.this.evaluateMyApp(myMainActivity);
            }
        });
        // Declining writes nothing, so the "evaluate" flag stays false and the prompt can return
        // on a later day.
        builder.setNegativeButton("残忍拒绝", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void evaluateMyApp(Activity myMainActivity) {
        // The flag is set before the market intent starts, so the user is not asked again even
        // when no activity can open the market link and the exception is ignored.
        setHadEvaluate(myMainActivity);
        Uri uri = Uri.parse("market://details?id=" + myMainActivity.getPackageName());
        Intent goToMarket = new Intent("android.intent.action.VIEW", uri);
        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        try {
            myMainActivity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
        }
    }

    private void setHadEvaluate(Activity myMainActivity) {
        SharedPreferences.Editor shareDataEdit = myMainActivity.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
        shareDataEdit.putBoolean("evaluate", true);
        shareDataEdit.commit();
    }
}
