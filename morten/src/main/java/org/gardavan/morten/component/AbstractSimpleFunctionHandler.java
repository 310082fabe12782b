/*
 * Function handler restricted to exactly one input and one output port. The assemble methods
 * reject metadata with any other port count and keep the single created port in a field. read and
 * write then use those fields directly, so write depends on assembleOutputPorts having run first.
 */
package org.gardavan.morten.component;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.morten.mortise.ContainerContext;

public abstract class AbstractSimpleFunctionHandler<T> extends AbstractFunctionHandler<T> {
    /**
     * Set by assembleInputPorts and null until then.
     */
    protected FlowPort<T> inputPort;
    protected FlowPort<T> outputPort;

    protected AbstractSimpleFunctionHandler(FlowNodeMetadata flowNodeMetadata, ContainerContext containerContext) {
        super(flowNodeMetadata, containerContext);
    }

    protected AbstractSimpleFunctionHandler(String id, GroupParameter settings, ContainerContext containerContext) {
        super(id, settings, containerContext);
    }

    protected void assembleInputPorts(FlowNodeMetadata flowNodeMetadata) {
        // Zero ports fail just as two do, so the loop below runs exactly once.
        if (flowNodeMetadata.getInputPorts().size() != 1) {
            throw new IllegalArgumentException(String.format("Node '%s' should have only 1 input port!", flowNodeMetadata.getName()));
        }
        for (FlowPortMetadata inputPortMetadata : flowNodeMetadata.getInputPorts()) {
            inputPort = createInputPort(inputPortMetadata);
            addInputPort(inputPort);
        }
    }

    protected void assembleOutputPorts(FlowNodeMetadata flowNodeMetadata) {
        if (flowNodeMetadata.getOutputPorts().size() != 1) {
            throw new IllegalArgumentException(String.format("Node '%s' should have only 1 output port!", flowNodeMetadata.getName()));
        }
        for (FlowPortMetadata outputPortMetadata : flowNodeMetadata.getOutputPorts()) {
            outputPort = createOutputPort(outputPortMetadata);
            addOutputPort(outputPort);
        }
    }

    /**
     * Does not wait: returns null instead of blocking when the port is not ready.
     */
    protected T read() {
        if (inputPort.isReady()) {
            return inputPort.read();
        } else {
            return null;
        }
    }

    @Override
    protected void write(T data) {
        // Routes all output, including whatever handle forwards, to the single port.
        outputPort.write(data);
    }

}
