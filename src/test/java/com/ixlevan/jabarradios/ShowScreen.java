/*
 * Prints what a user sees at launch. It finds the launcher activity by resolving ACTION_MAIN with
 * CATEGORY_LAUNCHER for the app's package, sets it up and prints its visible texts. When the tap
 * property holds a row number, it builds a Host and taps that row. It then sets up the activity
 * the tap started, lets the Host run services and the looper, and prints that screen too.
 */
package com.ixlevan.jabarradios;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The app's start in its host (README): Robolectric launches the manifest's launcher activity and
 * prints the texts its screen shows; with -Dtap=N it taps row N and prints the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {
    @Test
    public void show() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match and throws if the manifest declares no launcher activity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        print(activity);
        String tap = System.getProperty("tap");
        if (tap != null) {
            // Created before the station starts, so the station's bindService reaches AudioService
            // and its started intents wait in the queue that host.run() drains.
            Host host = new Host();
            ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            // A value that is not a number throws NumberFormatException.
            int row = Integer.parseInt(tap);
            list.performItemClick(null, row, row);
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            Activity station = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            host.run();
            print(station);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        // Measured and laid out at exactly 480 by 2400 px, so views have their sizes before the
        // texts are read.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 2400);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that is not visible ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews print nothing; an ImageButton prints its content description in
        // brackets, e.g. Play as [Play].
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ImageButton && view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
