/*
 * Wraps a FlowNodesFormater in the document formater so that parsed XML yields the list of flow
 * metadata.
 */
package org.gardavan.morten.node.flow;

import java.util.List;

import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.xml.FlowNodesFormater;
import org.gardavan.util.xml.DefaultDocumentFormater;

public class MortenFlowDocumentFormater extends DefaultDocumentFormater {
	protected FlowNodesFormater flowNodesFormater = new FlowNodesFormater();

	/**
	 * Registers the nested formater, which the getters and setters share, so imports fill the list
	 * that getMortenFlows returns.
	 */
	public MortenFlowDocumentFormater() {
		this.setFormater(flowNodesFormater);
	}

	public List<FlowNodeMetadata> getMortenFlows() {
		return flowNodesFormater.getFlowNodeMetadatas();
	}

	public void setMortenFlows(List<FlowNodeMetadata> mortenFlows) {
		flowNodesFormater.setFlowNodeMetadatas(mortenFlows);
	}
}
