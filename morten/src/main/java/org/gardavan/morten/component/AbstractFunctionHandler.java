/*
 * Base for nodes that transform each data item as it arrives on an input port. Ports made by
 * createInputPort carry a listener that pushes every incoming item into handle. While the
 * component is started, handle applies innerHandle and then writes the result onward; otherwise it
 * writes the untouched item. Any failure along that path is logged as a warning instead of being
 * thrown back to the port.
 */
package org.gardavan.morten.component;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.node.FlowDataListener;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.node.InputTransparentPort;
import org.gardavan.morten.mortise.ContainerContext;
import org.gardavan.morten.mortise.MortenState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFunctionHandler<T> extends AbstractTenonComponent<T> {
    protected final static Logger logger = LoggerFactory.getLogger(AbstractFunctionHandler.class);

    protected AbstractFunctionHandler(FlowNodeMetadata flowNodeMetadata, ContainerContext containerContext) {
        super(flowNodeMetadata, containerContext);
    }

    protected AbstractFunctionHandler(String id, GroupParameter settings, ContainerContext containerContext) {
        super(id, settings, containerContext);
    }

    protected FlowPort createInputPort(FlowPortMetadata flowPortMetadata) {
        InputTransparentPort<T> inputPort = new InputTransparentPort<T>(flowPortMetadata, this);
        inputPort.setFlowDataListener(new InnerFlowDataListener<T>());
        return inputPort;
    }

    protected void handle(T data) {
        // When not started, the item bypasses innerHandle and is forwarded unchanged.
        if (mortenState == MortenState.STARTED) {
            data = innerHandle(data);
        }
        write(data);
    }


    protected abstract T innerHandle(T data);

    public class InnerFlowDataListener<D> implements FlowDataListener<D> {
        @Override
        public void onData(D data) {
            try {
                // The cast is unchecked, so no type check happens at this point.
                handle((T) data);
            } catch (Throwable t) {
                logger.warn(t.getMessage(), t);
            }
        }
    }
}
