/*
 * Receives Firebase Cloud Messaging callbacks and reports each event twice: once by queuing an
 * HTTP event-log request with TelltalePrelaunchHttpClient, and once through a native method from
 * the libraries loaded in the static initializer. For a received message it first checks whether
 * the app process is in the foreground and passes that flag to both reports. It then posts a
 * system notification whose tap intent carries the message and the flag back to an activity. A
 * deleted-messages callback is reported the same way, without a notification. The flatten helpers
 * turn string maps and intent extras into the alternating key/value arrays the native methods
 * take.
 */
package com.alradex.telltale;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alradex.gameapp.R;

import java.util.Map;

import org.libsdl.app.SDLActivity;

public
class TelltaleFirebaseMessagingService extends FirebaseMessagingService {

    static
    final String INTENT_ACTION_NOTIFICATION_DISMISS = "com.alradex.minecraft200.notificationDismiss";

    /**
     * Set as the action of the open intent built in postNotification, so the receiving activity
     * gets this action instead of the launcher action.
     */
    public static
    final String INTENT_ACTION_NOTIFICATION_OPEN = "com.alradex.minecraft200.notificationOpen";
    /**
     * Extra key under which postNotification stores the whole RemoteMessage as a Parcelable;
     * makeMessageOpenedAppEventLogRequest reads it back with the same key.
     */
    static
    final String INTENT_EXTRA_REMOTE_MESSAGE = "com.alradex.minecraft200.remoteMessage";

    /**
     * Extra key for the foreground flag sampled when the message arrived, not when the
     * notification is tapped.
     */
    static
    final String INTENT_EXTRA_WAS_RECEIVED_IN_FOREGROUND = "com.alradex.minecraft200.wasReceivedInForeground";
    private static final String TAG = "Telltale";

    static {
        // Runs once when the class is first initialized, so the libraries are loaded before any of
        // the native log methods below can be called.
        SDLActivity.loadNativeLibraries();
    }

    /**
     * Keeps only String-valued extras, as [key0, value0, key1, value1, ...]; Bundle.getString
     * yields null for keys holding other types, so those are skipped. Extras {a:"x", b:5, c:"y"}
     * give an array of length 4, {"a","x","c","y"}, in key-set order. Both passes walk the same
     * key set, so the count sizes the array exactly.
     */
    @CheckResult
    static
    String[] flattenStringExtras(Intent intent) {
        final Bundle extras = intent.getExtras();
        final String[] outValues;

        if (null == extras) {
            // degenerate case
            outValues = new String[0];
        }
        else {
            // get count
            int count = 0;
            for (String key : extras.keySet()) {
                if (null != extras.getString(key)) {
                    ++count;
                }
            }

            // get values
            outValues = new String[2 * count];
            int index = 0;
            for (String key : extras.keySet()) {
                final String value = extras.getString(key);
                if (null != value) {
                    outValues[index++] = key;
                    outValues[index++] = value;
                }
            }
        }

        return outValues;
    }

    /**
     * Same pairing as flattenStringExtras, but for a map, skipping null values; the first pass
     * counts the non-null entries, so {k1:"v", k2:null} yields the length-2 array {"k1","v"}.
     */
    @CheckResult
    private static
    String[] flattenStringMap(final Map<String, String> stringMap) {
        int fullCount = 0;
        for (String value : stringMap.values()) {
            if (null != value) {
                ++fullCount;
            }
        }

        final String[] outValues = new String[2 * fullCount];
        int index = 0;
        for (String key : stringMap.keySet()) {
            final String value = stringMap.get(key);
            if (null != value) {
                outValues[index++] = key;
                outValues[index++] = value;
            }
        }
        return outValues;
    }

    /**
     * Queries MAIN/LAUNCHER activities and loads the class of the first one that belongs to this
     * package. Throws RuntimeException if this package has no launcher activity or its class
     * cannot be loaded, which aborts postNotification.
     */
    private
    Class<? extends Activity> getLaunchActivityClass() {
        final PackageManager manager = getPackageManager();
        final String packageName = getPackageName();

        final Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : manager.queryIntentActivities(intent, 0)) {
            final ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo.packageName.equals(packageName)) {
                try {
                    return Class.forName(activityInfo.name).asSubclass(Activity.class);
                } catch (ClassNotFoundException exception) {
                    throw new RuntimeException(exception);
                }
            }
        }
        throw new RuntimeException(new ClassNotFoundException("no launchable activity"));
    }

    private
    void httpPostDeletionEventAsync() {
        TelltalePrelaunchHttpClient.enqueueMessageDeletionEventLogRequest(getApplicationContext());
    }

    public static
    void httpPostOpenedAppEventAsync(Context context, Intent intent) {
        // Entry point for activities: queues the opened-app log for an intent built by
        // postNotification, which must carry the RemoteMessage extra.
        TelltalePrelaunchHttpClient.enqueueMessageOpenedAppEventLogRequest(context, intent);
    }

    private
    void httpPostReceptionEventAsync(RemoteMessage message, boolean wasReceivedInForeground) {
        TelltalePrelaunchHttpClient.enqueueMessageReceptionEventLogRequest(
                getApplicationContext(),
                message,
                wasReceivedInForeground);
    }

    // true if this app's process is currently in the foreground
    private
    boolean isAppInForeground() {
        final Context context = getApplicationContext();
        final String packageName = context.getPackageName();
        final ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        // Only a process whose name equals the package name, the default name of the app's main
        // process, and whose importance is foreground makes this true.
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == info.importance
                    && packageName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    private static native
    void logMessageDeletionEvent();

    /**
     * Takes an alternating key/value array like those built by the flatten helpers.
     */
    static native
    void logMessageOpenedAppEvent(String[] values);

    @SuppressWarnings("WeakerAccess")
    static
    void logMessageReceptionEvent(RemoteMessage message, boolean isAppInForeground) {
        // Flattens the message data map so the native side receives plain strings as key/value
        // pairs.
        logMessageReceptionEvent(
                flattenStringMap(message.getData()),
                isAppInForeground);
    }
    private static native
    void logMessageReceptionEvent(String[] data,
                                  boolean isAppInForeground);
    private
    void postNotification(RemoteMessage message, boolean isAppInForeground) {
        // reuse the running singleton's activity class if one exists, otherwise the launcher activity
        final Class<? extends Activity> launchActivityClass = (null != TelltaleActivity.mTelltaleSingleton) ? TelltaleActivity.mTelltaleSingleton.getClass() : getLaunchActivityClass();
        // Explicit intent to the chosen activity class; FLAG_ACTIVITY_CLEAR_TOP closes the
        // activities above an existing instance of it in the task instead of stacking a new copy
        // on top.
        final Intent openIntent = new Intent(INTENT_ACTION_NOTIFICATION_OPEN, null/*uri*/, this, launchActivityClass);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openIntent.putExtra(INTENT_EXTRA_REMOTE_MESSAGE, message);
        openIntent.putExtra(INTENT_EXTRA_WAS_RECEIVED_IN_FOREGROUND, isAppInForeground);

        final RemoteMessage.Notification notification = message.getNotification();
        final Map<String, String> data = message.getData();

        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The notification payload wins; data-only messages fall back to the
        // pinpoint.notification.* data keys, and either source may leave the title or body null.
        final String title = (null != notification) ? notification.getTitle() : data.get("pinpoint.notification.title");
        final String body = (null != notification) ? notification.getBody() : data.get("pinpoint.notification.body");

        final Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // FLAG_ONE_SHOT lets the pending intent be sent only once. FLAG_UPDATE_CURRENT puts this
        // message's extras into a pending intent still outstanding from an earlier message, so the
        // notification opens with the message it shows.
        final PendingIntent openPendingIntent = PendingIntent.getActivity(this, 0, openIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setContentIntent(openPendingIntent);

        // Fixed id 0, so each new message replaces the previous notification instead of adding
        // another.
        manager.notify(0/*id*/, builder.build());
    }

    @Override
    public
    void onDeletedMessages() {
        // Deletion is reported over HTTP and to native code; no notification is shown.
        httpPostDeletionEventAsync();
        logMessageDeletionEvent();
    }

    @Override
    public
    void onMessageReceived(RemoteMessage message) {
        // Foreground state is sampled once, so the HTTP log, the native log and the notification
        // intent all carry the same value.
        final boolean isAppInForeground = isAppInForeground();
        httpPostReceptionEventAsync(message, isAppInForeground);
        logMessageReceptionEvent(message, isAppInForeground);
        postNotification(message, isAppInForeground);
    }

}
