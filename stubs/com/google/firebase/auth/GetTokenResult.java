package com.google.firebase.auth;

/** Stand-in for Firebase Auth's GetTokenResult (see FirebaseAuth); the caller reads none of it. */
public class GetTokenResult {
}
