// Stand-in for the maker's flowx library: an input port handing each item straight to its listener.
package org.gardavan.flowx.node;

import org.gardavan.flowx.metadata.FlowPortMetadata;

public class InputTransparentPort<T> extends AbstractFlowPort<T> {
    protected FlowDataListener<T> flowDataListener;

    public InputTransparentPort(FlowPortMetadata metadata, FlowNode flowNode) {
        this(metadata.getName(), flowNode);
    }

    public InputTransparentPort(String name, FlowNode flowNode) {
        super(name, flowNode);
    }

    public void setFlowDataListener(FlowDataListener<T> flowDataListener) {
        this.flowDataListener = flowDataListener;
    }

    @Override
    public void write(T item) {
        if (flowDataListener != null) {
            flowDataListener.onData(item);
        }
    }
}
