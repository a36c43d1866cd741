package com.google.firebase.auth;

/** Stand-in for Firebase Auth's OAuthCredential (see FirebaseAuth): carries the ID token. */
public class OAuthCredential {
    private final String idToken;

    OAuthCredential(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
