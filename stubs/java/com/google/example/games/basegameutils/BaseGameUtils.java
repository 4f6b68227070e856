/*
 * Stand-in for Play Games' sample helper BaseGameUtils (sign-in service, not available here): shows
 * an activity result error as an alert with the given text.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;

public final class BaseGameUtils {

    public static void showActivityResultError(Activity activity, int requestCode, int actResp, int errorDescription) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(errorDescription))
                .setNeutralButton(android.R.string.ok, null)
                .create()
                .show();
    }
}
