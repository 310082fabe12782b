// Stand-in for the maker's lang library: splitting text outside enclosures.
package org.gardavan.lang.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class StringSpliter {
    /** Splits at separators outside open..close; keeps the enclosure characters and empty parts. */
    public static Collection<String> enclosureSplit(String text, char separator, char open, char close) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        boolean enclosed = false;
        for (char c : text.toCharArray()) {
            if (enclosed && c == close) {
                enclosed = false;
            } else if (!enclosed && c == open) {
                enclosed = true;
            } else if (!enclosed && c == separator) {
                parts.add(part.toString());
                part.setLength(0);
                continue;
            }
            part.append(c);
        }
        parts.add(part.toString());
        return parts;
    }
}
