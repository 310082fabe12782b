// Stand-in for the maker's lang library: text to primitive values.
package org.gardavan.lang.util;

public abstract class ObjectConvertor {
    /** Integer, Long, Double or Boolean where the text is one, else the text itself. */
    public static Object toPrimativeValue(String text) {
        if (text.matches("[-+]?\\d+")) {
            try {
                return Integer.valueOf(text);
            } catch (NumberFormatException e) {
                try {
                    return Long.valueOf(text);
                } catch (NumberFormatException e2) {
                    return Double.valueOf(text);
                }
            }
        }
        if (text.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
            return Double.valueOf(text);
        }
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return Boolean.valueOf(text);
        }
        return text;
    }
}
