// Stand-in for the Firebase Instance ID SDK (a Google service that cannot be had here): a local token, for this app under Robolectric.
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) { this.token = token; }

    public String getToken() { return token; }
}
