/*
 * Acts as a container flow node whose children are tenon components built by MortenFlowBuilder,
 * and which exposes start, stop and state control over them. start and stop walk the queued
 * children in order and call each one, and only after every child succeeds do they record STARTED
 * or STOPPED in the shared snapshot. If any step throws, the exception still propagates, and the
 * snapshot is also flagged as having an exception. Until start or stop has completed, the recorded
 * control state is null.
 */
package org.gardavan.morten.node.flow;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.gardavan.flowx.annotation.Node;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.AbstractContainerFlowNode;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.morten.component.TenonComponent;
import org.gardavan.morten.mortise.ComponentStateSnapshot;
import org.gardavan.morten.mortise.ContainerContext;
import org.gardavan.morten.mortise.ControlMortise;
import org.gardavan.morten.mortise.MortenState;

@Node(name = "mortenFlow", type = "n/a", version = "1.0", inputPorts = {}, outputPorts = {})
public class MortenFlow extends AbstractContainerFlowNode implements
		ControlMortise {
	protected MortenFlowStateSnapshot flowStateSnapshot;

	// Passes a null parent to the superclass and rejects metadata whose name is not exactly
	// "mortenFlow". The snapshot is created after super() so that it can use the id assigned
	// there.
	public MortenFlow(FlowNodeMetadata flowNodeMetadata,
			ContainerContext containerContext) {
		super(flowNodeMetadata, null, containerContext);
		if (!flowNodeMetadata.getName().equals("mortenFlow")) {
			throw new IllegalArgumentException("Morten flow name is invalid!");
		}
		this.flowStateSnapshot = new MortenFlowStateSnapshot(this.id);
	}

	@Override
	protected void innerInitialize() {

	}

	@Override
	protected void innerDestroy() {

	}

	// The ret flag is set only after super.initialize() returns, so the finally block marks the
	// snapshot only when an exception escapes.
	@Override
	public void initialize() {
		boolean ret = false;
		try {
			super.initialize();
			ret = true;
		} finally {
			if (!ret) {
				this.flowStateSnapshot.setHasException(true);
			}
		}
	}

	// Every queued node must be a TenonComponent, otherwise the cast throws. If a later child
	// fails, the earlier children stay started and the state keeps its previous value.
	@Override
	public void start() {
		boolean ret = false;
		try {
			for (FlowNode flowNode : this.queuedFlowNodes) {
				TenonComponent tenonComponent = (TenonComponent) flowNode;
				tenonComponent.start();
			}
			this.flowStateSnapshot.setMortenState(MortenState.STARTED);
			ret = true;
		} finally {
			if (!ret) {
				this.flowStateSnapshot.setHasException(true);
			}
		}
	}

	@Override
	public void stop() {
		boolean ret = false;
		try {
			for (FlowNode flowNode : this.queuedFlowNodes) {
				TenonComponent tenonComponent = (TenonComponent) flowNode;
				tenonComponent.stop();
			}
			this.flowStateSnapshot.setMortenState(MortenState.STOPPED);
			ret = true;
		} finally {
			if (!ret) {
				this.flowStateSnapshot.setHasException(true);
			}
		}
	}

	// Returns a new list in queue order, so changes to it do not touch the flow's children.
	public List<TenonComponent> getAllComponents() {
		List<TenonComponent> list = new LinkedList<TenonComponent>();
		for (FlowNode queuedFlowNode : this.queuedFlowNodes) {
			list.add((TenonComponent) queuedFlowNode);
		}
		return list;
	}

	// Searches the children set linearly, not the queue, and returns null when no id matches.
	public TenonComponent getComponentById(String componentId) {
		Set<FlowNode> flowNodes = this.getChildren();
		for (FlowNode flowNode : flowNodes) {
			if (flowNode.getId().equals(componentId)) {
				return (TenonComponent) flowNode;
			}
		}
		return null;
	}

	// Returns null both for an unknown id and when the component reports no snapshot.
	public ComponentStateSnapshot getComponentStateSnapshot(String componentId) {
		TenonComponent tenonComponent = this.getComponentById(componentId);
		if (tenonComponent != null) {
			return tenonComponent.getComponentStateSnapshot();
		}
		return null;
	}

	@Override
	public MortenState getControlState() {
		return this.flowStateSnapshot.getMortenState();
	}

}
