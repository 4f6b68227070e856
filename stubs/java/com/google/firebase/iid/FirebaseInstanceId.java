/*
 * Stand-in for Firebase's FirebaseInstanceId (push service, not available here): Google's servers,
 * which issue the push token, are not reachable here, so this installation makes its token itself
 * (a random UUID) the first time it is asked and keeps it for the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** This installation's token, made on the first call. */
    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
