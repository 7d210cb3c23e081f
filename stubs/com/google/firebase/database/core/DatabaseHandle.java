// Stand-in for Firebase Realtime Database's DatabaseHandle marker type (the Firebase SDK isn't
// part of this build): an empty interface.
package com.google.firebase.database.core;

public interface DatabaseHandle {
}
