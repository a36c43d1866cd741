/*
 * Only stores the builder's provider id and scopes; Firebase's own drives an OAuth sign-in.
 */
package com.google.firebase.auth;

import java.util.List;

/** Stand-in for Firebase Auth's OAuthProvider (see FirebaseAuth): a provider id and its scopes. */
public class OAuthProvider {
    public final String providerId;
    public final List<String> scopes;

    private OAuthProvider(String providerId, List<String> scopes) {
        this.providerId = providerId;
        this.scopes = scopes;
    }

    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    public static class Builder {
        private final String providerId;
        private List<String> scopes;

        private Builder(String providerId) {
            this.providerId = providerId;
        }

        public Builder setScopes(List<String> scopes) {
            this.scopes = scopes;
            return this;
        }

        public OAuthProvider build() {
            return new OAuthProvider(providerId, scopes);
        }
    }
}
