// Stand-in for the maker's flowx library: a port of a flow document's node.
package org.gardavan.flowx.metadata;

public class FlowPortMetadata {
    protected final String name;

    public FlowPortMetadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
