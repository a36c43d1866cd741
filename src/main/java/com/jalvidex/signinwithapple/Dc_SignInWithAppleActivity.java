/*
 * Signs the user in with Apple through Firebase Auth and passes the outcome to Unity with
 * UnitySendMessage, addressed to the object named MANAGE_TAG. Login either completes a sign-in
 * that is already pending or opens the provider's sign-in flow over Unity's current activity. Both
 * branches then fetch the user's ID token and send onLoginSuccess with a JSON of UserId, FullName,
 * Email and IdToken. Any failure along the way goes through loginFailed, which sends
 * onLoginFailed; callers reach a shared object through instance().
 */
package com.jalvidex.signinwithapple;

import android.util.Log;

import com.jalvidex.signinwithapple.api.Dc_SignInWithAppleApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.OAuthCredential;
import com.google.firebase.auth.OAuthProvider;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Dc_SignInWithAppleActivity {
    public static Dc_SignInWithAppleActivity INSTANCE;
    /**
     * Creates the shared object on the first call and returns that same object afterwards, with no
     * locking.
     */
    public static Dc_SignInWithAppleActivity instance(){
        if(INSTANCE == null)
            INSTANCE = new Dc_SignInWithAppleActivity();
        return INSTANCE;
    }


    boolean isInit = false;

    /**
     * This is a method, not a constructor, since it declares void; calling it makes this object
     * the one instance() returns.
     */
    public void Dc_SignInWithAppleActivity(){
        INSTANCE = this;
    }

    /**
     * iForceRefresh is passed to getIdToken, so true makes Firebase fetch a fresh token instead of
     * a cached one. The scopes ask Apple for the user's email and name.
     */
    public void Login(boolean iForceRefresh){
        OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");
        List<String> scopes =
                new ArrayList<String>() {
                    {
                        add("email");
                        add("name");
                    }
                };
        provider.setScopes(scopes);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();

        // A non-null pending result means a sign-in flow is already under way, for example after
        // the activity was recreated, so that flow is completed instead of starting another.
        Task<AuthResult> pending = mAuth.getPendingAuthResult();
        if (pending != null) {
            pending.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                @Override
                public void onSuccess(AuthResult authResult) {
                    Log.e(Dc_SignInWithAppleApi.TAG, "checkPending:onSuccess:" + authResult);

                    // Only the success of getIdToken is needed to go on; the IdToken sent to Unity
                    // comes from the Apple credential in authResult.
                    FirebaseUser userInfo = authResult.getUser();
                    authResult.getUser().getIdToken(iForceRefresh).addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                        @Override
                        public void onSuccess(GetTokenResult result) {
                            Log.e(Dc_SignInWithAppleApi.TAG, "getIdToken:onSuccess");
                            JSONObject send_info = new JSONObject();
                            try {
                                OAuthCredential credential = (OAuthCredential) authResult.getCredential();
                                String idToken = credential.getIdToken();
                                Log.e(Dc_SignInWithAppleApi.TAG, "authResult.getIdToken:onSuccess");
                                send_info.put("UserId",userInfo.getUid());
                                send_info.put("FullName",userInfo.getDisplayName());
                                send_info.put("Email",userInfo.getEmail());
                                send_info.put("IdToken",idToken);
                            } catch (JSONException e) {
                                Log.e(Dc_SignInWithAppleApi.TAG, e.getMessage());
                            }
                            UnityPlayer.UnitySendMessage(Dc_SignInWithAppleApi.MANAGE_TAG, "onLoginSuccess",send_info.toString());
                        }
                    }).addOnFailureListener(loginFailed("getIdToken:onFailure"));
                }
            }).addOnFailureListener(loginFailed("checkPending:onFailure"));
        } else {
            Log.e(Dc_SignInWithAppleApi.TAG, "pending: null");
            // Starts the Apple flow over Unity's current activity; the steps after success are the
            // same as in the pending branch above.
            mAuth.startActivityForSignInWithProvider(UnityPlayer.currentActivity, provider.build())
                    .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                        @Override
                        public void onSuccess(AuthResult authResult) {
                            Log.e(Dc_SignInWithAppleApi.TAG, "activitySignIn:onSuccess:" + authResult.getUser());
                            FirebaseUser userInfo = authResult.getUser();
                            authResult.getUser().getIdToken(iForceRefresh).addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                                @Override
                                public void onSuccess(GetTokenResult result) {
                                    Log.e(Dc_SignInWithAppleApi.TAG, "getIdToken:onSuccess");
                                    JSONObject send_info = new JSONObject();
                                    try {
                                        // The cast expects the credential to be an
                                        // OAuthCredential. Its ID token, not the Firebase token
                                        // fetched above, becomes IdToken.
                                        OAuthCredential credential = (OAuthCredential) authResult.getCredential();
                                        String idToken = credential.getIdToken();
                                        Log.e(Dc_SignInWithAppleApi.TAG, "authResult.getIdToken:onSuccess");
                                        send_info.put("UserId",userInfo.getUid());
                                        send_info.put("FullName",userInfo.getDisplayName());
                                        send_info.put("Email",userInfo.getEmail());
                                        send_info.put("IdToken",idToken);
                                    } catch (JSONException e) {
                                        Log.e(Dc_SignInWithAppleApi.TAG, e.getMessage());
                                    }
                                    UnityPlayer.UnitySendMessage(Dc_SignInWithAppleApi.MANAGE_TAG, "onLoginSuccess",send_info.toString());
                                }
                            }).addOnFailureListener(loginFailed("getIdToken:onFailure"));
                        }
                    })
                    .addOnFailureListener(loginFailed("activitySignIn:onFailure"));
        }
    }

    /**
     * Logs the failed step and reports it to Unity as a failed login; serves the sign-in and both
     * ID token fetches.
     */
    private static OnFailureListener loginFailed(final String step) {
        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(Dc_SignInWithAppleApi.TAG, step, e);
                // The exception message becomes Msg. A null message leaves Msg out of the JSON,
                // because JSONObject.put with a null value removes the key.
                String mess = e.getMessage();
                JSONObject failed_info = new JSONObject();
                try {
                    failed_info.put("Msg",mess);
                } catch (JSONException ex) {
                    Log.e(Dc_SignInWithAppleApi.TAG, ex.getMessage());
                }
                UnityPlayer.UnitySendMessage(Dc_SignInWithAppleApi.MANAGE_TAG, "onLoginFailed",failed_info.toString());
            }
        };
    }
}
