/*
 * Robolectric tests for Dc_SignInWithAppleActivity.Login, which signs in through FirebaseAuth with
 * the apple.com provider and sends either the user's details or a failure message to Unity.
 * auth.setUp chooses the scenario: a pending sign-in result, a user for a new sign-in flow, or
 * neither. Each login call expects exactly one Unity message, to onLoginSuccess or onLoginFailed,
 * and returns its JSON for checking.
 */
package com.jalvidex.signinwithapple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.jalvidex.signinwithapple.api.Dc_SignInWithAppleApi;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Dc_SignInWithAppleActivityTest {
    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    /**
     * Its four values are what assertUser expects as UserId, FullName, Email and IdToken.
     */
    private final FirebaseUser user = new FirebaseUser("uid-7", "Ann Lee", "ann@example.com", "apple-id-token");

    @Before
    public void setUp() {
        // Messages are cleared after the activity is built, so only what Login sends gets counted.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayer.messages.clear();
    }

    private JSONObject login(String method) throws Exception {
        Dc_SignInWithAppleActivity.instance().Login(true);
        // Idling the main looper lets the sign-in result arrive before the message count is
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, UnityPlayer.messages.size());
        String[] message = UnityPlayer.messages.get(0);
        assertEquals(Dc_SignInWithAppleApi.MANAGE_TAG, message[0]);
        assertEquals(method, message[1]);
        return new JSONObject(message[2]);
    }

    private void assertUser(JSONObject info) throws Exception {
        assertEquals("uid-7", info.getString("UserId"));
        assertEquals("Ann Lee", info.getString("FullName"));
        assertEquals("ann@example.com", info.getString("Email"));
        assertEquals("apple-id-token", info.getString("IdToken"));
    }

    @Test
    public void loginWithNothingPendingSignsInWithApple() throws Exception {
        // With no pending result, Login starts a new flow with the apple.com provider, requesting
        // the email and name scopes.
        auth.setUp(null, user);
        assertUser(login("onLoginSuccess"));
        assertEquals("apple.com", auth.lastProvider.providerId);
        assertEquals(Arrays.asList("email", "name"), auth.lastProvider.scopes);
    }

    @Test
    public void failedSignInSendsItsMessage() throws Exception {
        auth.setUp(null, null);
        // With neither a pending result nor a user, the failure message names the provider.
        assertEquals("Sign-in with apple.com was canceled", login("onLoginFailed").getString("Msg"));
    }

    @Test
    public void pendingSignInIsUsedWithoutANewFlow() throws Exception {
        auth.setUp(Tasks.forResult(new AuthResult(user)), null);
        assertUser(login("onLoginSuccess"));
        // A pending result is used as it is: no provider is built, so lastProvider stays null.
        assertNull(auth.lastProvider);
    }
}
