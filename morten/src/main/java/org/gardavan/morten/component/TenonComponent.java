/*
 * Contract for a pluggable node that is both a FlowNode and a ControlMortise, exposing its
 * settings, container context, state snapshot and a measure-reset hook.
 */
package org.gardavan.morten.component;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.morten.mortise.ComponentStateSnapshot;
import org.gardavan.morten.mortise.ContainerContext;
import org.gardavan.morten.mortise.ControlMortise;

public interface TenonComponent extends FlowNode, ControlMortise {
    GroupParameter getSettings();

    ContainerContext getContainerContext();

    ComponentStateSnapshot getComponentStateSnapshot();

    void clearMeasuses();
}
