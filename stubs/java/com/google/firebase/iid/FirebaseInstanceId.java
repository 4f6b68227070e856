/*
 * Stand-in for Firebase's FirebaseInstanceId (push service, not available here): the push token
 * comes from Google's servers, which are not reachable here, so there is none.
 */
package com.google.firebase.iid;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The current token, or null while there is none. */
    public String getToken() {
        return null;
    }
}
