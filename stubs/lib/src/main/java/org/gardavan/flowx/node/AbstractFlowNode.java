// Stand-in for the maker's flowx library: a node whose ports come from its metadata.
package org.gardavan.flowx.node;

import java.util.LinkedHashSet;
import java.util.Set;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;

public abstract class AbstractFlowNode<T> implements FlowNode {
    protected String id;
    protected GroupParameter parameters;
    protected Set<FlowPort> inputPorts = new LinkedHashSet<>();
    protected Set<FlowPort> outputPorts = new LinkedHashSet<>();

    /** Builds the ports from the metadata, so they exist once the constructor returns. */
    protected AbstractFlowNode(FlowNodeMetadata flowNodeMetadata, FlowNode parent, FlowContext flowContext) {
        this(flowNodeMetadata.getId(), parent, flowContext);
        assembleInputPorts(flowNodeMetadata);
        assembleOutputPorts(flowNodeMetadata);
    }

    protected AbstractFlowNode(String id, FlowNode parent, FlowContext flowContext) {
        this.id = id;
    }

    protected void assembleInputPorts(FlowNodeMetadata flowNodeMetadata) {
        for (FlowPortMetadata portMetadata : flowNodeMetadata.getInputPorts()) {
            addInputPort(createInputPort(portMetadata));
        }
    }

    protected void assembleOutputPorts(FlowNodeMetadata flowNodeMetadata) {
        for (FlowPortMetadata portMetadata : flowNodeMetadata.getOutputPorts()) {
            addOutputPort(createOutputPort(portMetadata));
        }
    }

    protected FlowPort createInputPort(FlowPortMetadata flowPortMetadata) {
        return new InputTransparentPort<T>(flowPortMetadata, this);
    }

    protected FlowPort createOutputPort(FlowPortMetadata flowPortMetadata) {
        return new OutputPort<T>(flowPortMetadata, this);
    }

    protected void addInputPort(FlowPort port) {
        inputPorts.add(port);
    }

    protected void addOutputPort(FlowPort port) {
        outputPorts.add(port);
    }

    /** Writes the item to every output port. */
    @SuppressWarnings("unchecked")
    protected void write(T data) {
        for (FlowPort port : outputPorts) {
            port.write(data);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Set<FlowPort> getInputPorts() {
        return inputPorts;
    }

    @Override
    public Set<FlowPort> getOutputPorts() {
        return outputPorts;
    }

    @Override
    public FlowPort getInputPortByName(String name) {
        return portByName(inputPorts, name);
    }

    @Override
    public FlowPort getOutputPortByName(String name) {
        return portByName(outputPorts, name);
    }

    protected static FlowPort portByName(Set<FlowPort> ports, String name) {
        for (FlowPort port : ports) {
            if (port.getName().equals(name)) {
                return port;
            }
        }
        return null;
    }

    @Override
    public void initialize() {
        innerInitialize();
    }

    @Override
    public void destroy() {
        innerDestroy();
    }

    protected abstract void innerInitialize();

    protected abstract void innerDestroy();
}
