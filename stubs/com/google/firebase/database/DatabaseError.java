// Stand-in for the Firebase Realtime Database SDK (a Google service that cannot be had here): in-memory, for this app under Robolectric.
package com.google.firebase.database;

/** Never delivered by this in-memory database; present because the listeners' onCancelled takes one. */
public class DatabaseError {
}
