// Stand-in for the maker's lang library: exception helpers.
package org.gardavan.lang.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class ExceptionUtils {
    public static String stackTrace2String(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }
}
