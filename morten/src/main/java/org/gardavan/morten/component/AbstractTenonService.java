/*
 * Base for components with no data ports. Both port factories throw UnsupportedOperationException,
 * so any attempt to create an input or output port for such a component fails. It extends the
 * component base as a raw type, leaving the data type unbound.
 */
package org.gardavan.morten.component;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.morten.mortise.ContainerContext;

public abstract class AbstractTenonService extends AbstractTenonComponent {

    protected AbstractTenonService(FlowNodeMetadata flowNodeMetadata, ContainerContext containerContext) {
        super(flowNodeMetadata, containerContext);
    }

    protected AbstractTenonService(String id, GroupParameter settings, ContainerContext containerContext) {
        super(id, settings, containerContext);
    }

    protected FlowPort createInputPort(FlowPortMetadata flowPortMetadata) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected FlowPort createOutputPort(FlowPortMetadata flowPortMetadata) {
        throw new UnsupportedOperationException();
    }
}
