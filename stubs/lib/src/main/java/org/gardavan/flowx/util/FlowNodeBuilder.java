// Stand-in for the maker's flowx library: component profiles and the wiring of a container's children.
package org.gardavan.flowx.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.gardavan.flowx.exception.FlowxException;
import org.gardavan.flowx.metadata.ConnectionMetadata;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowNodeProfile;
import org.gardavan.flowx.node.AbstractContainerFlowNode;
import org.gardavan.flowx.node.FlowContext;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.node.GeneralFlowConnection;

public abstract class FlowNodeBuilder {
    protected Map<String, FlowNodeProfile> profileMap = new HashMap<>();
    protected Map<String, Constructor> constructMap = new HashMap<>();

    public FlowNodeBuilder() {
    }

    /** Loads the profiles from a properties file of name=class lines. */
    public FlowNodeBuilder(String compwareFile) throws FlowxException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(compwareFile)) {
            props.load(in);
        } catch (IOException e) {
            throw new FlowxException("Cannot read compware file " + compwareFile, e);
        }
        for (String name : props.stringPropertyNames()) {
            profileMap.put(name, new FlowNodeProfile(name, props.getProperty(name).trim()));
        }
    }

    public abstract FlowNode buildFlowNode(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
            FlowContext flowContext) throws FlowxException;

    /** Connects the container's children, port by name, adding the connection on both ends. */
    public void assembleConnections(AbstractContainerFlowNode container, List<ConnectionMetadata> connections) {
        Map<String, FlowNode> children = new HashMap<>();
        for (FlowNode child : container.getChildren()) {
            children.put(child.getId(), child);
        }
        for (ConnectionMetadata metadata : connections) {
            FlowPort<?> from = child(children, metadata.getFromNode()).getOutputPortByName(metadata.getFromPort());
            FlowPort<?> to = child(children, metadata.getToNode()).getInputPortByName(metadata.getToPort());
            if (from == null || to == null) {
                throw new IllegalArgumentException(String.format("Unknown port '%s'!",
                        from == null ? metadata.getFromNode() + "." + metadata.getFromPort()
                                : metadata.getToNode() + "." + metadata.getToPort()));
            }
            String id = String.format("%s.%s->%s.%s", metadata.getFromNode(), metadata.getFromPort(),
                    metadata.getToNode(), metadata.getToPort());
            GeneralFlowConnection connection = new GeneralFlowConnection(id, from, to);
            from.getToConnections().add(connection);
            to.getFromConnections().add(connection);
        }
    }

    protected static FlowNode child(Map<String, FlowNode> children, String id) {
        FlowNode child = children.get(id);
        if (child == null) {
            throw new IllegalArgumentException(String.format("Unknown node '%s'!", id));
        }
        return child;
    }
}
