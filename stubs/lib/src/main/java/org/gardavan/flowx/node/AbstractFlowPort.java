// Stand-in for the maker's flowx library: name, node and connections of a port that holds no items.
package org.gardavan.flowx.node;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFlowPort<T> implements FlowPort<T> {
    protected final String name;
    protected final FlowNode flowNode;
    protected final List<GeneralFlowConnection> toConnections = new ArrayList<>();
    protected final List<GeneralFlowConnection> fromConnections = new ArrayList<>();

    protected AbstractFlowPort(String name, FlowNode flowNode) {
        this.name = name;
        this.flowNode = flowNode;
    }

    public String getName() {
        return name;
    }

    public FlowNode getFlowNode() {
        return flowNode;
    }

    public boolean isReady() {
        return false;
    }

    public T read() {
        return null;
    }

    public List<GeneralFlowConnection> getToConnections() {
        return toConnections;
    }

    public List<GeneralFlowConnection> getFromConnections() {
        return fromConnections;
    }
}
