/*
 * Declares updating a node's bean and configuration, starting and stopping components by id, and
 * reading component states and state snapshots for one component or all of them.
 */
package org.gardavan.morten.node.service;

import java.util.List;

import org.gardavan.morten.mortise.ComponentState;
import org.gardavan.morten.mortise.ComponentStateSnapshot;
import org.gardavan.morten.node.dto.NodeBean;

public interface NodeControlService {

    public void updateNode(NodeBean nodeBean);

    public void updateConfiguration(String configuration);

    public void startComponent(String componentId);

    public void stopComponent(String componentId);

    public List<ComponentState> getAllComponentStates();

    public ComponentStateSnapshot getComponentStateSnapshot(String componentId);

    public List<ComponentStateSnapshot> getAllComponentStateSnapshot();

}
