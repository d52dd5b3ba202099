// Stand-in for the Firebase Storage SDK (a Google service that cannot be had here): stores files locally, for this app under Robolectric.
package com.google.firebase.storage;

public class StorageMetadata {
    private final StorageReference reference;

    StorageMetadata(StorageReference reference) { this.reference = reference; }

    public StorageReference getReference() { return reference; }
}
