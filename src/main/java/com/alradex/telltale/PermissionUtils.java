/*
 * Helpers for Android runtime permissions: numeric permission ids map to permission strings,
 * localized messages and a required flag, and checkPermissionStatus classifies a permission as
 * granted, first request, previously denied or permanently denied, using the system rationale flag
 * plus an already-asked flag per permission kept in shared preferences. showPermissionDialog marks
 * a shared status object unfinished, builds an AlertDialog on the UI thread, and on OK, dismissal
 * or a failure to show records the result and calls its callback once. Other threads poll
 * getPermissionDialogFinished and getPermissionDialogValue under that object's lock. The
 * explanation dialog then requests the permission, while the exit dialog ends the process.
 */
package com.alradex.telltale;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.alradex.gameapp.R;

public class PermissionUtils {

    /**
     * Ids select messages and permission strings and are also passed as the requestCode, so
     * onRequestPermissionsResult sees the same number.
     */
    public static final int PERM_ID_READ_PHONE_STATE = 1;
    public static final int PERM_ID_WRITE_EXTERNAL_STORAGE = 2;

    /**
     * Returned by checkPermissionStatus; GRANTED also covers devices below API 23, where no
     * runtime request exists.
     */
    public static final int PERM_STATUS_GRANTED = 0;
    public static final int PERM_STATUS_FIRSTTIME_ASKED = 1;
    public static final int PERM_STATUS_PREVIOUSLY_DENIED = 2;
    public static final int PERM_STATUS_PERMANENTLY_DENIED = 3;

    private static final String PERM_PREFS_NAME = "PermissionPrefs";
    /**
     * One status object is shared by every dialog, so only one dialog's outcome can be tracked at
     * a time.
     */
    private static PermissionDialogStatus permissionDialogStatus = null;

    /**
     * The result arrives in the activity's onRequestPermissionsResult, under requestCode.
     */
    static public void askForPermission( Activity activity, String permission, int requestCode)
    {
        ActivityCompat.requestPermissions(activity,
                new String[]{permission},
                requestCode);

    }

    static public int checkPermissionStatus(Activity activity, String permission)
    {
        int permStatus = PERM_STATUS_GRANTED;
        // False below API 23 or when the permission is already granted, so for example an API 22
        // device reports GRANTED for any permission.
        if (shouldAskForPermission(activity, permission))
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    permission))
            {
                // The user denied the permission before.
                permStatus = PERM_STATUS_PREVIOUSLY_DENIED;

            } else if (isFirstTimeAskingForPermission(activity, permission))
            {
                // Remember that the permission has been asked for once.
                setAskedForPermission(activity, permission);
                // The flag is written before returning, so the check has a side effect: the first
                // call gives FIRSTTIME_ASKED; if the user then denies with the rationale flag off,
                // the next call gives PERMANENTLY_DENIED; a denial that leaves the rationale flag
                // on gives PREVIOUSLY_DENIED instead.
                permStatus = PERM_STATUS_FIRSTTIME_ASKED;
            } else
            {
                permStatus = PERM_STATUS_PERMANENTLY_DENIED;
            }
        }
        return permStatus;
    }

    static public boolean getPermissionDialogFinished()
    {
        final PermissionDialogStatus status = getPermissionDialogStatus();
        // Locked reads pair with the writes that the dialog listeners make on the UI thread.
        synchronized (status)
        {
            // Starts true, so with no dialog ever shown this reports finished.
            return status.finished;
        }
    }

    private static PermissionDialogStatus getPermissionDialogStatus()
    {
        if ( permissionDialogStatus == null)
        {
            permissionDialogStatus = new PermissionDialogStatus();
        }
        return permissionDialogStatus;
    }

    static public boolean getPermissionDialogValue()
    {
        final PermissionDialogStatus status = getPermissionDialogStatus();
        synchronized (status)
        {
            return status.result;
        }
    }

    static public String getPermissionExitMessage(Activity activity, int permId)
    {
        String permExitMessage = "";

        switch (permId)
        {
            case PERM_ID_WRITE_EXTERNAL_STORAGE:
            {
                permExitMessage = activity.getString(R.string.text_perm_write_external_storage_exit);
                break;
            }
            // Read-phone-state and unknown ids have no exit message and yield an empty string.
            case PERM_ID_READ_PHONE_STATE:
            default:
                permExitMessage = "";
        }

        return permExitMessage;

    }

    static public String getPermissionExplanation(Activity activity, int permId)
    {
        String permExplanation = "";

        // Unknown ids fall through and return an empty string.
        switch (permId)
        {
            case PERM_ID_READ_PHONE_STATE:
            {
                permExplanation = activity.getString(R.string.text_perm_read_phone_state);
                break;
            }
            case PERM_ID_WRITE_EXTERNAL_STORAGE:
            {
                permExplanation = activity.getString(R.string.text_perm_write_external_storage);
                break;
            }
        }

        return permExplanation;


    }

    static public String getPermissionString(int permId)
    {
        String permString = "";
        // Unknown ids return an empty string.
        switch (permId)
        {
            case PERM_ID_READ_PHONE_STATE:
                permString = Manifest.permission.READ_PHONE_STATE;
                break;
            case PERM_ID_WRITE_EXTERNAL_STORAGE:
                permString = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
        }
        return permString;
    }

    static public boolean hasPermission(Context context, String permissionName)
    {
        return ContextCompat.checkSelfPermission(context,
                permissionName)
                == PackageManager.PERMISSION_GRANTED;
    }      

    private static boolean isFirstTimeAskingForPermission(Context context, String permission)
    {
        SharedPreferences sharedPreference = context.getSharedPreferences(PERM_PREFS_NAME, Context.MODE_PRIVATE);
        // A key that was never written defaults to true, meaning the permission has not been asked
        // for yet.
        return sharedPreference.getBoolean(permission, true);
    }

    static public boolean isPermissionRequired(int permId)
    {
        boolean isRequired = false;


        // Only write-external-storage is required; every other id, known or not, returns false.
        switch (permId)
        {
            case PERM_ID_WRITE_EXTERNAL_STORAGE:
                isRequired = true;
                break;
        }
        return isRequired;
    }

    private static void setAskedForPermission(Context context, String permission)
    {
        SharedPreferences sharedPreference = context.getSharedPreferences(PERM_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putBoolean(permission, false);
        // commit writes synchronously, so the flag is stored before checkPermissionStatus returns.
        editor.commit();
    }

    static public boolean shouldAskForPermission(Context context, String permission)
    {
        return usesRuntimePermissions() && !hasPermission(context, permission);
    }

    static public boolean usesRuntimePermissions()
    {
        // Runtime permissions start at API 23 (M).
        return ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    /**
     * Callback for the explanation dialog: it issues the permission request whatever the outcome,
     * using the permission id as the request code.
     */
    static private class PermissionDialogCallback implements IPermissionDialogCallback
    {
        private Activity mActivity;
        private int mPermissionID;
        public PermissionDialogCallback(Activity activity, int permissionId)
        {
            this.mActivity = activity;
            this.mPermissionID = permissionId;
        }

        @Override
        public void onclick(boolean okay)
        {
            final String permissionString = getPermissionString(mPermissionID);
            PermissionUtils.askForPermission(mActivity, permissionString, mPermissionID  );
        }
    }

    /**
     * finished and result start true, so polling before any dialog sees a completed, positive
     * state.
     */
    private static class PermissionDialogStatus
    {
        public boolean finished = true;
        public boolean result = true;
        public IPermissionDialogCallback callback = null;
    }

    private interface IPermissionDialogCallback
    {
        public void onclick(boolean okay);
    }




    /**
     * TargetApi covers AlertDialog.Builder.setOnDismissListener, which needs API 17.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void showPermissionDialog(final Activity in_activity, final String in_message, final IPermissionDialogCallback callback )
    {
        // Because every dialog shares this object, the callback stored here replaces any earlier
        // one, which then never runs.
        final PermissionDialogStatus status = getPermissionDialogStatus();
        synchronized (status)
        {
            // Marked unfinished here, before posting, so a poller sees the pending state at once
            // rather than only when the UI thread runs the dialog.
            status.finished = false;
            status.callback = callback;
        }

        in_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(in_activity);

                    builder.setMessage( in_message );

                    builder.setOnDismissListener(
                            new DialogInterface.OnDismissListener()
                            {
                                @Override
                                public void onDismiss(final DialogInterface p_dialog)
                                {
                                    synchronized (status)
                                    {
                                        // Clicking OK sets finished before the dialog dismisses
                                        // itself, so this guard keeps the callback from running a
                                        // second time with false.
                                        if (!status.finished)
                                        {
                                            status.finished = true;
                                            status.result = false;

                                            if ( status.callback != null)
                                            {
                                                status.callback.onclick(false);
                                            }
                                        }
                                    }

                                }
                            });
                    builder.setNeutralButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface p_dialog, final int p_which) {
                                    {
                                        synchronized (status)
                                        {
                                            {
                                                // The OK path records a positive result and calls
                                                // the callback on the UI thread.
                                                status.finished = true;
                                                status.result = true;
                                            }
                                            if ( status.callback != null)
                                            {
                                                status.callback.onclick(true);
                                            }
                                        }
                                    }
                                }

                            });

                    builder.setPositiveButton("SETTINGS", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface p_dialog, int which)
                        {
                            // Create the intent to open the application settings screen
                            Intent appSettings = new Intent();
                            appSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                            // Create the URI from the application's package name
                            Uri packageUri = Uri.fromParts("package", in_activity.getApplicationContext().getPackageName(), null);

                            // Set intent with URI data and start
                            appSettings.setData(packageUri);
                            in_activity.startActivity(appSettings);
                            // Cancelling dismisses the dialog while finished is still false, so
                            // the dismiss listener records false and calls the callback with
                            // false.
                            p_dialog.cancel();
                        }
                    });

                    builder.create().show();
                }
                catch(RuntimeException e)
                {
                    // If the dialog fails to show, it ends as a dismissal would.
                    e.printStackTrace();
                    // String.valueOf turns a null message into the text null rather than passing
                    // null to Log.
                    Log.i("SDL", String.valueOf(e.getMessage()));
                    synchronized (status)
                    {
                        status.finished = true;
                        status.result = false;
                        if ( status.callback != null)
                        {
                            status.callback.onclick(false);
                        }
                    }
                }
            }
        });
    }
    static public void showPermissionExitMessage(final Activity activity, int permId)
    {

        // This local class hides the static nested one inside this method; its onclick ignores the
        // outcome and ends the process on OK, dismissal, settings or a failed show.
        class PermissionDialogCallback implements  IPermissionDialogCallback
        {
            @Override
            public void onclick(boolean okay)
            {
                System.exit(0);
            }
        }


        showPermissionDialog(activity, getPermissionExitMessage(activity, permId),
                new PermissionDialogCallback());
    }

    static public void showPermissionExplanation(final Activity activity, int permId)
    {



        // Resolves to the static nested callback, so any close of this dialog issues the
        // permission request.
        showPermissionDialog(activity, getPermissionExplanation(activity, permId),
                new PermissionDialogCallback(activity, permId));
    }

}
