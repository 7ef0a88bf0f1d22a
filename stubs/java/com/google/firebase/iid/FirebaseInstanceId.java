/* Stand-in for Firebase (a push and sign-in service, not rebuilt): only the members the app calls. */
package com.google.firebase.iid;

import java.util.UUID;

/** This install's token: one generated value that stays the same. */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCIA = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCIA;
    }

    public String getToken() {
        return token;
    }
}
