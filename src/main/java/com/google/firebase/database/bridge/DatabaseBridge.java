/*
 * Marker interface with no members that only ties the bridge type to InternalApi.
 */
package com.google.firebase.database.bridge;

import com.google.firebase.internal.InternalApi;

public interface DatabaseBridge extends InternalApi {}
