// Stand-in for the maker's flowx library: a connection of a flow document, node and port at each end.
package org.gardavan.flowx.metadata;

public class ConnectionMetadata {
    protected final String fromNode;
    protected final String fromPort;
    protected final String toNode;
    protected final String toPort;

    public ConnectionMetadata(String fromNode, String fromPort, String toNode, String toPort) {
        this.fromNode = fromNode;
        this.fromPort = fromPort;
        this.toNode = toNode;
        this.toPort = toPort;
    }

    public String getFromNode() {
        return fromNode;
    }

    public String getFromPort() {
        return fromPort;
    }

    public String getToNode() {
        return toNode;
    }

    public String getToPort() {
        return toPort;
    }
}
