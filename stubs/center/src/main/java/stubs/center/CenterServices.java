// Stand-in for the center's services: node configurations, tags, notification monitors and lookups, in memory.
package stubs.center;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.gardavan.morten.mirror.ServiceMirror;
import org.gardavan.morten.mortise.ServicesLookupMortise;
import org.gardavan.morten.node.dto.NodeBean;
import org.gardavan.morten.node.service.NodeConfigurationService;
import org.gardavan.morten.node.service.NodeNotificationMonitorService;
import org.gardavan.morten.node.service.NodeNotificationService;
import org.gardavan.morten.node.service.NodeTagService;
import org.gardavan.yee.exception.CommunicationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CenterServices implements NodeConfigurationService, NodeTagService, NodeNotificationMonitorService,
        ServicesLookupMortise {
    protected static final Logger logger = LoggerFactory.getLogger(CenterServices.class);

    protected ServiceMirror mirror;
    protected Map<String, NodeBean> nodes = new HashMap<>();
    protected Map<String, String> configurations = new HashMap<>();
    protected Map<String, Map<String, String[]>> tags = new HashMap<>();
    protected Map<String, Set<String>> monitors = new HashMap<>();

    public CenterServices(ServiceMirror mirror) {
        this.mirror = mirror;
    }

    public synchronized boolean isRegisted(String nodeId) {
        return nodes.containsKey(nodeId);
    }

    public synchronized void registNode(NodeBean nodeBean, String configuration) {
        nodes.put(nodeBean.getId(), nodeBean);
        configurations.put(nodeBean.getId(), configuration);
        tags.put(nodeBean.getId(), new HashMap<>(nodeBean.getTags()));
    }

    public synchronized String getConfiguration(String nodeId) {
        return configurations.get(nodeId);
    }

    public synchronized void setConfiguration(String nodeId, String configuration) {
        configurations.put(nodeId, configuration);
    }

    public synchronized String[] setTag(String nodeId, String tag, String[] values) {
        return tags.computeIfAbsent(nodeId, id -> new HashMap<>()).put(tag, values);
    }

    public synchronized String[] getTag(String nodeId, String tag) {
        return tags.getOrDefault(nodeId, Map.of()).get(tag);
    }

    public synchronized String[] removeTag(String nodeId, String tag) {
        return tags.getOrDefault(nodeId, new HashMap<>()).remove(tag);
    }

    public synchronized void monitorNotifications(String nodeId, String[] notifications) {
        monitors.computeIfAbsent(nodeId, id -> new HashSet<>()).addAll(Arrays.asList(notifications));
    }

    public synchronized void unMonitorNotifications(String nodeId, String[] notifications) {
        monitors.getOrDefault(nodeId, new HashSet<>()).removeAll(Arrays.asList(notifications));
    }

    /**
     * Calls each node that monitors the name, one after the other; a node that fails is logged and skipped.
     */
    public void notify(String notification, Object body) {
        Set<String> nodeIds = new HashSet<>();
        synchronized (this) {
            monitors.forEach((nodeId, names) -> {
                if (names.contains(notification)) {
                    nodeIds.add(nodeId);
                }
            });
        }
        for (String nodeId : nodeIds) {
            try {
                NodeNotificationService service = (NodeNotificationService) mirror.lookup(nodeId,
                        NodeNotificationService.class);
                service.onNotification(notification, body);
            } catch (Throwable t) {
                logger.warn(String.format("Notify node '%s' of '%s' failed!", nodeId, notification), t);
            }
        }
    }

    public Set<String> lookupAllDestinations(Class<?> clazz) throws CommunicationException {
        return mirror.lookupAllDestinations(clazz);
    }

    /**
     * The providers whose node has, for every given tag, one of its given values.
     */
    public Set<String> lookupByTags(Class<?> clazz, Map<String, String[]> wanted) throws CommunicationException {
        Set<String> found = new HashSet<>();
        for (String nodeId : lookupAllDestinations(clazz)) {
            Map<String, String[]> nodeTags;
            synchronized (this) {
                nodeTags = tags.getOrDefault(nodeId, Map.of());
            }
            boolean all = true;
            for (Map.Entry<String, String[]> entry : wanted.entrySet()) {
                String[] values = nodeTags.get(entry.getKey());
                all &= values != null && Arrays.stream(entry.getValue()).anyMatch(Arrays.asList(values)::contains);
            }
            if (all) {
                found.add(nodeId);
            }
        }
        return found;
    }

    public Set<String> lookupByNamePattern(Class<?> clazz, String namePattern) throws CommunicationException {
        Set<String> found = new HashSet<>();
        for (String nodeId : lookupAllDestinations(clazz)) {
            NodeBean node;
            synchronized (this) {
                node = nodes.get(nodeId);
            }
            if (node != null && node.getName() != null && node.getName().matches(namePattern)) {
                found.add(nodeId);
            }
        }
        return found;
    }
}
