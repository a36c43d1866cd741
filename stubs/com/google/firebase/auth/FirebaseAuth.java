package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Auth, a sign-in service that no registry here serves. No sign-in is
 * pending and no user signs in unless a test's own call sets them.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private Task<AuthResult> pendingAuthResult;
    private FirebaseUser signInUser;
    /** The provider of the last sign-in flow started, or null when none was. */
    public OAuthProvider lastProvider;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Test hook: sets the pending sign-in and the user whom a new flow signs in (null for none). */
    public void setUp(Task<AuthResult> pending, FirebaseUser user) {
        pendingAuthResult = pending;
        signInUser = user;
        lastProvider = null;
    }

    public Task<AuthResult> getPendingAuthResult() {
        return pendingAuthResult;
    }

    /**
     * Completes at once with no sign-in page, unlike Firebase's browser flow.
     */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        lastProvider = provider;
        if (signInUser == null) {
            return Tasks.forException(new Exception("Sign-in with " + provider.providerId + " was canceled"));
        }
        return Tasks.forResult(new AuthResult(signInUser));
    }
}
