// Stand-in for the maker's flowx library: an output port passing each item to the to-port of its connections.
package org.gardavan.flowx.node;

import org.gardavan.flowx.metadata.FlowPortMetadata;

public class OutputPort<T> extends AbstractFlowPort<T> {
    public OutputPort(FlowPortMetadata metadata, FlowNode flowNode) {
        this(metadata.getName(), flowNode);
    }

    public OutputPort(String name, FlowNode flowNode) {
        super(name, flowNode);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void write(T item) {
        for (GeneralFlowConnection connection : toConnections) {
            connection.getToPort().write(item);
        }
    }
}
