// Stand-in for the maker's flowx library: a component name and the class implementing it.
package org.gardavan.flowx.metadata;

public class FlowNodeProfile {
    protected final String name;
    protected final String clazz;

    public FlowNodeProfile(String name, String clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public String getClazz() {
        return clazz;
    }
}
