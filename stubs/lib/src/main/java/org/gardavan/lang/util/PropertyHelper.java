// Stand-in for the maker's lang library: reading required and optional properties.
package org.gardavan.lang.util;

import java.util.Properties;

public abstract class PropertyHelper {
    public static String getProperty(Properties props, String name, boolean nullable) {
        String value = props.getProperty(name);
        if (value == null && !nullable) {
            throw new IllegalArgumentException(String.format("Property '%s' is missing!", name));
        }
        return value;
    }

    public static String getProperty(Properties props, String name, String defaultValue) {
        return props.getProperty(name, defaultValue);
    }
}
