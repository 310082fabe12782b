// Stand-in for the maker's flowx library: reads the flowNodes document into node metadata.
package org.gardavan.flowx.metadata.xml;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.flowx.metadata.ConnectionMetadata;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.util.xml.ElementFormater;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FlowNodesFormater implements ElementFormater {
    protected List<FlowNodeMetadata> flowNodeMetadatas = new ArrayList<>();

    public List<FlowNodeMetadata> getFlowNodeMetadatas() {
        return flowNodeMetadatas;
    }

    public void setFlowNodeMetadatas(List<FlowNodeMetadata> flowNodeMetadatas) {
        this.flowNodeMetadatas = flowNodeMetadatas;
    }

    @Override
    public void importElement(Element root) {
        List<FlowNodeMetadata> list = new ArrayList<>();
        for (Element e : elements(root, "flowNode")) {
            list.add(readFlowNode(e));
        }
        flowNodeMetadatas = list;
    }

    protected FlowNodeMetadata readFlowNode(Element element) {
        FlowNodeMetadata metadata = new FlowNodeMetadata(element.getAttribute("id"), element.getAttribute("name"));
        for (Element e : elements(element, "inputPort")) {
            metadata.getInputPorts().add(new FlowPortMetadata(e.getAttribute("name")));
        }
        for (Element e : elements(element, "outputPort")) {
            metadata.getOutputPorts().add(new FlowPortMetadata(e.getAttribute("name")));
        }
        for (Element e : elements(element, "flowNode")) {
            metadata.getChildren().add(readFlowNode(e));
        }
        for (Element e : elements(element, "connection")) {
            metadata.getConnections().add(new ConnectionMetadata(e.getAttribute("fromNode"),
                    e.getAttribute("fromPort"), e.getAttribute("toNode"), e.getAttribute("toPort")));
        }
        return metadata;
    }

    /** The direct child elements of the given tag name. */
    protected static List<Element> elements(Element parent, String tagName) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && ((Element) node).getTagName().equals(tagName)) {
                list.add((Element) node);
            }
        }
        return list;
    }
}
