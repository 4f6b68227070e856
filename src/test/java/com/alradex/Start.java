/*
 * Runs the app under Robolectric as a single test. It registers a binder for Google Play's billing
 * bind intent, takes the package's launcher activity and then AmazonActivity through create, start
 * and resume, and prints each activity's state plus the log lines tagged Engine. It asserts
 * nothing, so it fails only if an exception is thrown.
 */
package com.alradex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;


import com.alradex.amazon.AmazonActivity;
import com.android.vending.billing.InAppBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Android's part (launches the app's launcher activity, then the Amazon one, as
 * the system would, with Google Play's billing service stand-in bound) and prints what each shows
 * and what the engine stand-in was told.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Must match the intent IabHelper binds, both action and package; otherwise the bind finds
        // nothing and setup reports billing unavailable.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingStandIn(app));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is resolved from the manifest at run time, so the test follows
        // whichever activity the manifest names.
        show(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch));
        show(Robolectric.buildActivity(AmazonActivity.class, new Intent(app, AmazonActivity.class)));

        System.out.println("Engine stand-in log:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) {
            System.out.println("  " + item.msg);
        }
    }

    private static void show(ActivityController<? extends Activity> controller) {
        Activity activity = controller.setup().get();
        // Runs pending main-thread work, such as service connections and handler posts, before the
        // state is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(activity.getClass().getName() + ": resumed=" + activity.isResumed()
                + ", title \"" + activity.getTitle() + "\", dialog " + ShadowDialog.getLatestDialog());
    }
}
