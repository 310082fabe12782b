// Stand-in for the maker's flowx library: a node holding child nodes, run in flow order.
package org.gardavan.flowx.node;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.util.FlowxUtils;

public abstract class AbstractContainerFlowNode extends AbstractFlowNode<Object> {
    protected Set<FlowNode> children = new LinkedHashSet<>();
    protected List<FlowNode> queuedFlowNodes = new ArrayList<>();

    protected AbstractContainerFlowNode(FlowNodeMetadata flowNodeMetadata, FlowNode parent, FlowContext flowContext) {
        super(flowNodeMetadata, parent, flowContext);
    }

    protected AbstractContainerFlowNode(String id, FlowNode parent, FlowContext flowContext) {
        super(id, parent, flowContext);
    }

    public Set<FlowNode> getChildren() {
        return children;
    }

    /** Queues the children (sources last), initializes each in that order, then this node. */
    @Override
    public void initialize() {
        queuedFlowNodes = FlowxUtils.queueFlowNodes(children);
        for (FlowNode flowNode : queuedFlowNodes) {
            flowNode.initialize();
        }
        innerInitialize();
    }

    @Override
    public void destroy() {
        for (FlowNode flowNode : queuedFlowNodes) {
            flowNode.destroy();
        }
        innerDestroy();
    }
}
