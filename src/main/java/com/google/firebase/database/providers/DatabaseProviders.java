/*
 * Static factories for DatabaseHandle; each call returns a new anonymous DatabaseHandle that adds
 * no members of its own.
 */
package com.google.firebase.database.providers;

import com.google.firebase.database.bridge.DatabaseBridge;
import com.google.firebase.database.core.DatabaseHandle;

public abstract class DatabaseProviders implements DatabaseHandle {

  public static DatabaseHandle fromBridge(final DatabaseBridge bridge) {
    return new DatabaseHandle() {};
  }

  public static DatabaseHandle createNoOp() {
    return new DatabaseHandle() {};
  }
}
