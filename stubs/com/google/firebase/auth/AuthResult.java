// Stand-in for the Firebase Auth SDK (a Google service that cannot be had here): in-memory, for this app under Robolectric.
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) { this.user = user; }

    public FirebaseUser getUser() { return user; }
}
