/*
 * Parses an XML configuration string into flow metadata and turns each flow entry into a
 * MortenFlow populated with tenon components. For each child, the class is resolved through the
 * inherited profile map, a constructor is cached by class name, and an instance is built
 * reflectively. Children are added before connections, and connections that touch the "parent"
 * endpoint are dropped. Flows built this way cannot contain nested children.
 */
package org.gardavan.morten.node.flow;

import java.lang.reflect.Constructor;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gardavan.flowx.exception.FlowxException;
import org.gardavan.flowx.metadata.ConnectionMetadata;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowNodeProfile;
import org.gardavan.flowx.node.FlowContext;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.util.FlowNodeBuilder;
import org.gardavan.lang.util.ClassLoaderUtils;
import org.gardavan.morten.component.TenonComponent;
import org.gardavan.morten.exception.MortenException;
import org.gardavan.morten.mortise.ContainerContext;
import org.gardavan.util.xml.XmlAccessException;

public class MortenFlowBuilder extends FlowNodeBuilder {

	public MortenFlowBuilder(String flowNodesFile) throws FlowxException {
		super(flowNodesFile);
	}

	public MortenFlowBuilder() {
		super();
	}

	/**
	 * Rejects the generic node-building path, so flows can only be built through buildMortenFlows.
	 */
	@Override
	public FlowNode buildFlowNode(FlowNodeMetadata flowNodeMetadata,
			FlowNode parent, FlowContext flowContext) throws FlowxException {
		throw new UnsupportedOperationException();
	}

	/**
	 * XML errors are rewrapped as MortenException, keeping the cause.
	 */
	public List<MortenFlow> buildMortenFlows(String configuration,
			ContainerContext containerContext) throws MortenException {
		MortenFlowDocumentFormater documentFormater = new MortenFlowDocumentFormater();
		try {
			documentFormater.importObjectFromString(configuration);
			return this.buildMortenFlows(documentFormater.getMortenFlows(),
					containerContext);
		} catch (XmlAccessException e) {
			throw new MortenException(e.getMessage(), e);
		}
	}

	/**
	 * Builds the flows in metadata order, and the first failure aborts the whole list.
	 */
	protected List<MortenFlow> buildMortenFlows(
			List<FlowNodeMetadata> flowNodeMetadatas,
			ContainerContext containerContext) throws MortenException {
		List<MortenFlow> mortenFlows = new LinkedList<MortenFlow>();
		for (FlowNodeMetadata flowNodeMetadata : flowNodeMetadatas) {
			MortenFlow mortenFlow = this.buildMortenFlow(flowNodeMetadata,
					containerContext);
			mortenFlows.add(mortenFlow);
		}
		return mortenFlows;
	}

	/**
	 * The children must exist before assembleConnections runs so that connection endpoints can
	 * resolve.
	 */
	protected MortenFlow buildMortenFlow(FlowNodeMetadata flowNodeMetadata,
			ContainerContext containerContext) throws MortenException {
		MortenFlow mortenFlow = new MortenFlow(flowNodeMetadata,
				containerContext);
		this.assembleChildren(mortenFlow, flowNodeMetadata.getChildren(),
				containerContext);
		this.assembleConnections(mortenFlow,
				this.removeParentConnections(flowNodeMetadata.getConnections()));
		return mortenFlow;
	}

	/**
	 * Drops a connection if either end is named "parent", since the flow has no parent. For
	 * example, parent→a and a→parent are removed, while a→b is kept.
	 */
	protected List<ConnectionMetadata> removeParentConnections(
			List<ConnectionMetadata> connectMetadatas) {
		List<ConnectionMetadata> retList = new LinkedList<ConnectionMetadata>();
		for (ConnectionMetadata connectMetadata : connectMetadatas) {
			if (!connectMetadata.getFromNode().equals("parent")
					&& !connectMetadata.getToNode().equals("parent")) {
				retList.add(connectMetadata);
			}
		}
		return retList;
	}

	protected void assembleChildren(MortenFlow mortenFlow,
			List<FlowNodeMetadata> flowNodeMetadatas,
			ContainerContext containerContext) throws MortenException {
		for (FlowNodeMetadata flowNodeMetadata : flowNodeMetadatas) {
			TenonComponent tenonComponent = this.buildTenonComponent(
					flowNodeMetadata, containerContext);
			mortenFlow.getChildren().add(tenonComponent);
		}
	}

	/**
	 * The IllegalArgumentException for nested children is thrown directly, not wrapped in
	 * MortenException.
	 */
	public TenonComponent buildTenonComponent(
			FlowNodeMetadata flowNodeMetadata, ContainerContext containerContext)
			throws MortenException {
		if (flowNodeMetadata.getChildren().size() > 0) {
			throw new IllegalArgumentException(
					"Tenon component do not support include children!");
		}

		return this.createTenonComponent(flowNodeMetadata, containerContext);
	}

	/**
	 * The metadata name serves as a profile key, and it is also used as the class name when no
	 * profile exists. For example, name "x" with profile class "a.B" loads a.B and caches its
	 * constructor under "a.B", so a later "x" skips loading. The class needs a public
	 * (FlowNodeMetadata, ContainerContext) constructor. Any load, lookup or constructor failure
	 * becomes a MortenException.
	 */
	@SuppressWarnings("unchecked")
	protected TenonComponent createTenonComponent(
			FlowNodeMetadata flowNodeMetadata, ContainerContext containerContext)
			throws MortenException {
		Validate.notNull(flowNodeMetadata, "flowNodeMetadata is null!");
		String cmpClazz = flowNodeMetadata.getName();
		FlowNodeProfile flowNodeProfile = this.profileMap.get(flowNodeMetadata
				.getName());
		if (flowNodeProfile != null) {
			cmpClazz = flowNodeProfile.getClazz();
		}
		Constructor cnst = this.constructMap.get(cmpClazz);
		try {
			if (cnst == null) {
				Class clazz = ClassLoaderUtils.getDefaultClassLoader()
						.loadClass(cmpClazz);
				cnst = clazz.getConstructor(FlowNodeMetadata.class,
						ContainerContext.class);
				this.constructMap.put(cmpClazz, cnst);
			}
			return (TenonComponent) cnst.newInstance(flowNodeMetadata,
					containerContext);
		} catch (Exception e) {
			throw new MortenException("Create tenon component failed!", e);
		}
	}
}
