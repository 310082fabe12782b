// Stand-in for the maker's flowx library: describes a flow node class.
package org.gardavan.flowx.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Node {
    String name();

    String type();

    String version();

    Port[] inputPorts();

    Port[] outputPorts();
}
