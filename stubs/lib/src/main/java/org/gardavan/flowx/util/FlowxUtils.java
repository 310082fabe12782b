// Stand-in for the maker's flowx library: ordering the nodes of a flow.
package org.gardavan.flowx.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.node.GeneralFlowConnection;

public abstract class FlowxUtils {
    /** Each node before every node of the set that feeds it through a connection; sources last. */
    public static <T extends FlowNode> List<T> queueFlowNodes(Set<T> flowNodes) {
        List<T> queue = new ArrayList<>();
        List<T> rest = new ArrayList<>(flowNodes);
        while (!rest.isEmpty()) {
            boolean queued = false;
            for (Iterator<T> it = rest.iterator(); it.hasNext();) {
                T flowNode = it.next();
                if (!feedsAny(flowNode, rest)) {
                    queue.add(flowNode);
                    it.remove();
                    queued = true;
                }
            }
            if (!queued) {
                throw new IllegalArgumentException("Flow nodes in or ahead of a connection cycle: " + ids(rest));
            }
        }
        return queue;
    }

    protected static boolean feedsAny(FlowNode flowNode, List<? extends FlowNode> consumers) {
        for (FlowPort<?> port : flowNode.getOutputPorts()) {
            for (GeneralFlowConnection connection : port.getToConnections()) {
                if (consumers.contains(connection.getToPort().getFlowNode())) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static List<String> ids(List<? extends FlowNode> flowNodes) {
        List<String> ids = new ArrayList<>();
        for (FlowNode flowNode : flowNodes) {
            ids.add(flowNode.getId());
        }
        return ids;
    }
}
