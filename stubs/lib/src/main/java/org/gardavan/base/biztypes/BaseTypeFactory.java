// Stand-in for the maker's base library: text to base type values.
package org.gardavan.base.biztypes;

public abstract class BaseTypeFactory {
    public static int intValue(String value) {
        return Integer.parseInt(value.trim());
    }
}
