// Stand-in for the maker's util library: compact UUIDs.
package org.gardavan.util.bizo;

import java.util.UUID;

public abstract class UUIDUtils {
    public static String compactUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
