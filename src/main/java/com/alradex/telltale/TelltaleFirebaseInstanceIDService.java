package com.alradex.telltale;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Gives the push token that addresses this installation.
 */
class TelltaleFirebaseInstanceIDService {

    /** The current push token, or null when there is none yet. */
    static String acquireToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }
}
