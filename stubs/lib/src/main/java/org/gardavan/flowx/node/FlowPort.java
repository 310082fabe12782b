// Stand-in for the maker's flowx library: a named port of a node, with its connections.
package org.gardavan.flowx.node;

import java.util.List;

public interface FlowPort<T> {
    String getName();

    FlowNode getFlowNode();

    void write(T item);

    boolean isReady();

    T read();

    List<GeneralFlowConnection> getToConnections();

    List<GeneralFlowConnection> getFromConnections();
}
