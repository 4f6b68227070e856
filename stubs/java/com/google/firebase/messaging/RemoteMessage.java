/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (push service, not available here): a
 * message kept in the Bundle it arrives in. Keys "google.message_id", "from", "google.sent_time"
 * and "gcm.notification.title"/"gcm.notification.body" carry the message's fields; every other
 * key not starting with "google." or "gcm." is data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage implements Parcelable {

    public static final class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(Bundle bundle) {
            mTitle = bundle.getString("gcm.notification.title");
            mBody = bundle.getString("gcm.notification.body");
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public String getMessageId() {
        return mBundle.getString("google.message_id");
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public long getSentTime() {
        return mBundle.getLong("google.sent_time");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            Object value = mBundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** Null when the message has no notification part. */
    public Notification getNotification() {
        return mBundle.containsKey("gcm.notification.title") || mBundle.containsKey("gcm.notification.body")
                ? new Notification(mBundle) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeBundle(mBundle);
    }

    public static final Creator<RemoteMessage> CREATOR = new Creator<RemoteMessage>() {
        @Override
        public RemoteMessage createFromParcel(Parcel in) {
            return new RemoteMessage(in.readBundle(RemoteMessage.class.getClassLoader()));
        }

        @Override
        public RemoteMessage[] newArray(int size) {
            return new RemoteMessage[size];
        }
    };
}
