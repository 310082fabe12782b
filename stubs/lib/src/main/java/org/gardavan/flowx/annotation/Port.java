// Stand-in for the maker's flowx library: describes a port of a flow node class.
package org.gardavan.flowx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Port {
    String name();

    String flowDataType();

    boolean option();
}
