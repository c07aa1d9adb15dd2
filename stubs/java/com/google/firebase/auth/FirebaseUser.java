/* Stand-in for Firebase Auth's signed-in user (not served); an Intent can carry it. */
package com.google.firebase.auth;

import java.io.Serializable;

public class FirebaseUser implements Serializable {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
