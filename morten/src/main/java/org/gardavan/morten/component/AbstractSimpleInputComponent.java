/*
 * Source node with no inputs and a single output port. Assembly fails if the metadata declares any
 * input port, or anything other than one output port. Data produced by subclasses goes out through
 * write to the stored port.
 */
package org.gardavan.morten.component;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.morten.mortise.ContainerContext;

public abstract class AbstractSimpleInputComponent<T> extends AbstractTenonComponent<T> {
    /**
     * The only output port, kept here for write.
     */
    protected FlowPort<T> outputPort;

    protected AbstractSimpleInputComponent(FlowNodeMetadata flowNodeMetadata, ContainerContext containerContext) {
        super(flowNodeMetadata, containerContext);
    }

    protected AbstractSimpleInputComponent(String id, GroupParameter settings, ContainerContext containerContext) {
        super(id, settings, containerContext);
    }

    protected void assembleInputPorts(FlowNodeMetadata flowNodeMetadata) {
        // Any declared input port is refused, with a different exception type than the
        // output-count check uses.
        if (flowNodeMetadata.getInputPorts().size() != 0) {
            throw new UnsupportedOperationException("Unsupport input port!");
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

    @Override
    protected void write(T data) {
        // outputPort is null until assembleOutputPorts has run.
        outputPort.write(data);
    }
}
