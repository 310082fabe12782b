// Stand-in for the maker's flowx library: a node of a flow document.
package org.gardavan.flowx.metadata;

import java.util.ArrayList;
import java.util.List;

public class FlowNodeMetadata {
    protected final String id;
    protected final String name;
    protected final List<FlowPortMetadata> inputPorts = new ArrayList<>();
    protected final List<FlowPortMetadata> outputPorts = new ArrayList<>();
    protected final List<FlowNodeMetadata> children = new ArrayList<>();
    protected final List<ConnectionMetadata> connections = new ArrayList<>();

    public FlowNodeMetadata(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<FlowPortMetadata> getInputPorts() {
        return inputPorts;
    }

    public List<FlowPortMetadata> getOutputPorts() {
        return outputPorts;
    }

    public List<FlowNodeMetadata> getChildren() {
        return children;
    }

    public List<ConnectionMetadata> getConnections() {
        return connections;
    }
}
