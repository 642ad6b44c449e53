// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID).
// No Firebase service is reachable here: the token is made once per process and kept.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private final String token = "local-" + UUID.randomUUID();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    /**
     * Never null here; Firebase returns null until a token has been made.
     */
    public String getToken() {
        return token;
    }
}
