// Stand-in for the maker's flowx library: a connection from an output port to an input port.
package org.gardavan.flowx.node;

public class GeneralFlowConnection {
    protected final String id;
    protected final FlowPort fromPort;
    protected final FlowPort toPort;

    public GeneralFlowConnection(String id, FlowPort fromPort, FlowPort toPort) {
        this.id = id;
        this.fromPort = fromPort;
        this.toPort = toPort;
    }

    public FlowPort getFromPort() {
        return fromPort;
    }

    public FlowPort getToPort() {
        return toPort;
    }
}
