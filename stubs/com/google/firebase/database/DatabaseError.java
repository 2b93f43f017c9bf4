// Stand-in for the Firebase Realtime Database client (not served here): the in-memory tree never cancels a listener.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
