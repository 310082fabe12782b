package org.gardavan.morten.node.leaf;

import org.gardavan.morten.mortise.MortenEvent;

/**
 * The node id is set only by the constructor and has no setter.
 */
public class MortenBreakedEvent implements MortenEvent {
	private String nodeId;

	public MortenBreakedEvent(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeId() {
		return nodeId;
	}

}
