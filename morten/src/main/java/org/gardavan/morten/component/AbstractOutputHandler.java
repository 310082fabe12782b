/*
 * Terminal variant of the function handler. While started, each item goes through innerHandle, but
 * handle never writes anything onward, so the returned value is dropped. When not started,
 * arriving items are ignored entirely.
 */
package org.gardavan.morten.component;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.morten.mortise.ContainerContext;
import org.gardavan.morten.mortise.MortenState;

public abstract class AbstractOutputHandler<T> extends AbstractFunctionHandler<T> {

    protected AbstractOutputHandler(FlowNodeMetadata flowNodeMetadata, ContainerContext containerContext) {
        super(flowNodeMetadata, containerContext);
    }

    protected AbstractOutputHandler(String id, GroupParameter settings, ContainerContext containerContext) {
        super(id, settings, containerContext);
    }

    @Override
    protected void handle(T data) {
        if (mortenState == MortenState.STARTED) {
            data = innerHandle(data);
        }
    }

}
