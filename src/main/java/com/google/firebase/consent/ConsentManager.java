/*
 * Reports the consent status for an id by combining two stored consent flags, each checked against
 * the current time. createComponent registers it as the ConsentState component, built from the app
 * Context.
 */
package com.google.firebase.consent;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class ConsentManager implements ConsentState {

    private ConsentStorage storage;
    ConsentManager(Context context){
        storage = ConsentStorage.getInstance(context);
    }

    @Override
    public ConsentState.ConsentStatus getState(String id) {
        long timestamp = System.currentTimeMillis();
        boolean sdkConsent = storage.hasSdkConsent(id, timestamp);
        boolean globalConsent = storage.hasGlobalConsent(timestamp);
        // Both flags give COMBINED, and global consent wins over SDK consent when only one holds;
        // for example, sdk true and global false gives SDK.
        if( sdkConsent && globalConsent ) {
            return ConsentStatus.COMBINED;
        } else if( globalConsent ) {
            return ConsentStatus.GLOBAL;
        } else if( sdkConsent ) {
            return ConsentStatus.SDK;
        } else {
            return ConsentStatus.NONE;
        }
    }
    public static Component<ConsentState> createComponent() {
        return Component.builder(ConsentState.class)
                .add(Dependency.required(Context.class))
                .factory(container -> new ConsentManager(container.get(Context.class)))
                .build();
    }
}
