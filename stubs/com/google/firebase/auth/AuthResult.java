package com.google.firebase.auth;

/** Stand-in for Firebase Auth's AuthResult (see FirebaseAuth): the signed-in user and credential. */
public class AuthResult {
    private final FirebaseUser user;

    public AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }

    public OAuthCredential getCredential() {
        return new OAuthCredential(user.idToken);
    }
}
