/*
 * Stand-in for Google Play services' GoogleApiAvailability (sign-in service, not available here):
 * services count as present, so there is nothing to install, and an error dialog names the error.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Play services are present and up to date here: nothing to do. */
    public void makeGooglePlayServicesAvailable(Activity activity) {
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
