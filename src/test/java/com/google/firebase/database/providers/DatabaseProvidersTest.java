/*
 * Checks that both DatabaseProviders factories, the no-op one and the one wrapping an empty
 * anonymous DatabaseBridge, return a non-null handle.
 */
package com.google.firebase.database.providers;

import static org.junit.Assert.assertNotNull;

import com.google.firebase.database.bridge.DatabaseBridge;

import org.junit.Test;

public class DatabaseProvidersTest {

    @Test
    public void bothFactoriesGiveAHandle() {
        assertNotNull(DatabaseProviders.createNoOp());
        assertNotNull(DatabaseProviders.fromBridge(new DatabaseBridge() {}));
    }
}
