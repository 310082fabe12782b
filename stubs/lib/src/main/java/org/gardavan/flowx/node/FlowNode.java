// Stand-in for the maker's flowx library: a node with named input and output ports.
package org.gardavan.flowx.node;

import java.util.Set;

public interface FlowNode {
    String getId();

    Set<FlowPort> getInputPorts();

    Set<FlowPort> getOutputPorts();

    FlowPort getInputPortByName(String name);

    FlowPort getOutputPortByName(String name);

    void initialize();

    void destroy();
}
