/*
 * Wires TenonComponents into a flow by hand and drives their lifecycle in dependency order. begin
 * records the start components, each then call links ports of an already known component to a new
 * one and records it, and queue passes every recorded component to FlowxUtils.queueFlowNodes to
 * get the order used by initialize, start, stop and destroy. queue must be called after the last
 * then and before the lifecycle methods, otherwise they loop over an empty list. Components are
 * keyed by id, so a repeated id replaces the earlier one.
 */
package org.gardavan.morten.mockup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.node.GeneralFlowConnection;
import org.gardavan.flowx.util.FlowxUtils;
import org.gardavan.morten.component.TenonComponent;

public class FlowMockup
{
    protected List<TenonComponent> startPoints = new LinkedList<>();
    protected List<TenonComponent> queuedComponents = new LinkedList<>();
    /**
     * Every component by its getId value; then looks up its source here, so nodeId must come from
     * begin or an earlier then.
     */
    protected Map<String, TenonComponent> componentMap = new HashMap<>();

    public FlowMockup begin(TenonComponent[] tenonComponents)
    {
        Validate.notEmpty(tenonComponents, "tenonComponents is empty!");
        for (int i = 0; i < tenonComponents.length; i++) {
            startPoints.add(tenonComponents[i]);
            componentMap.put(tenonComponents[i].getId(), tenonComponents[i]);
        }
        return this;
    }

    public FlowMockup then(String nodeId, String outport,
        TenonComponent tenonComponent, String inport)
    {
        TenonComponent from = componentMap.get(nodeId);
        Set<FlowPort> outports = new HashSet<>();
        Set<FlowPort> inports = new HashSet<>();
        // A named outport links just that port and null links every output of the source; inport
        // works the same way on the target, so null outport over two outputs into one named input
        // makes two connections.
        if (outport != null) {
            FlowPort out = from.getOutputPortByName(outport);
            outports.add(out);
        }
        else {
            outports = from.getOutputPorts();
        }
        if (inport != null) {
            FlowPort in = tenonComponent.getInputPortByName(inport);
            inports.add(in);
        }
        else {
            inports = tenonComponent.getInputPorts();
        }
        then(outports, inports);
        componentMap.put(tenonComponent.getId(), tenonComponent);
        return this;
    }

    protected void then(Set<FlowPort> outports, Set<FlowPort> inports)
    {
        // Makes one connection per port pair, for example 2 outports by 3 inports gives 6, each
        // with an empty id and added to the outport's to-list and the inport's from-list.
        for (FlowPort outport : outports) {
            for (FlowPort inport : inports) {
                GeneralFlowConnection connection = new GeneralFlowConnection("",
                    outport, inport);
                outport.getToConnections().add(connection);
                inport.getFromConnections().add(connection);
            }
        }
    }

    public void queue()
    {
        // Replaces any earlier order on each call; the set drops repeated component references
        // before ordering.
        queuedComponents = FlowxUtils
            .queueFlowNodes(new HashSet<>(componentMap.values()));
    }

    public FlowMockup initialize()
    {
        for (TenonComponent component : queuedComponents) {
            component.initialize();
        }
        return this;
    }

    public FlowMockup destroy()
    {
        // Runs in the same order as initialize, not reversed.
        for (TenonComponent component : queuedComponents) {
            component.destroy();
        }
        return this;
    }

    public FlowMockup start()
    {
        for (TenonComponent component : queuedComponents) {
            component.start();
        }
        return this;
    }

    public FlowMockup stop()
    {
        for (TenonComponent component : queuedComponents) {
            component.stop();
        }
        return this;
    }

    public TenonComponent getTenonComponent(String componentId)
    {
        return componentMap.get(componentId);
    }
}
