// Stand-in for the Firebase Auth SDK (a Google service that cannot be had here): in-memory, for this app under Robolectric.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid, email;

    FirebaseUser(String uid, String email) { this.uid = uid; this.email = email; }

    public String getUid() { return uid; }

    public String getEmail() { return email; }
}
