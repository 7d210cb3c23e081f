/*
 * Builds a user-agent string from library name and version pairs. The part built from the
 * LibraryInfo set supplied by the component system is fixed when the object is made. Versions held
 * in the VersionRegistry singleton are read and appended on each getUserAgent call.
 */
package com.google.firebase.useragent;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class UserAgentBuilder implements UserAgentProvider {
    private final String userAgent;
    private final VersionRegistry registry;

    UserAgentBuilder(Set<LibraryInfo> set, VersionRegistry versionRegistry) {
        this.userAgent = buildUserAgent(set);
        this.registry = versionRegistry;
    }

    public static Component<UserAgentProvider> createComponent() {
        return Component.builder(UserAgentProvider.class)
                .add(Dependency.setOf(LibraryInfo.class))
                .factory(container -> new UserAgentBuilder(container.setOf(LibraryInfo.class), VersionRegistry.getInstance()))
                .build();
    }

    @Override // com.google.firebase.useragent.UserAgentProvider
    public String getUserAgent() {
        // With no registered versions the fixed part is returned alone, so no trailing space is
        // added.
        if (this.registry.getRegisteredVersions().isEmpty()) {
            return this.userAgent;
        }
        return this.userAgent + ' ' + buildUserAgent(this.registry.getRegisteredVersions());
    }

    /**
     * Joins entries as name/version with a single space between them, in the set's iteration
     * order; for example, {a/1, b/2} gives "a/1 b/2".
     */
    private static String buildUserAgent(Set<LibraryInfo> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<LibraryInfo> it = set.iterator();
        while (it.hasNext()) {
            LibraryInfo next = it.next();
            sb.append(next.getLibraryName());
            sb.append('/');
            sb.append(next.getVersion());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
