// Stand-in for Firebase's InternalApi marker type (the Firebase SDK isn't part of this build):
// an empty interface.
package com.google.firebase.internal;

public interface InternalApi {
}
