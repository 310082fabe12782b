/*
 * Connects to a center through a ServiceMirror and drives its nodes remotely. For every node that
 * offers NodeControlService, it prints the component states, stops "echo1", prints them again,
 * restarts it and prints them a third time. It then sends one notification, queries nodes by tag
 * and by name pattern, and round-trips a locally registered named service. The mirror has to be
 * opened before any lookup, and the finally block closes it even if a step throws.
 */
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.gardavan.morten.mirror.ServiceMirror;
import org.gardavan.morten.mortise.ComponentState;
import org.gardavan.morten.node.service.NodeControlService;
import org.gardavan.morten.node.service.NodeNotificationMonitorService;

/**
 * Talks to the nodes of a center through a ServiceMirror. The argument is the center's address (host:port).
 */
public class MirrorExample {
    public interface Greeter {
        String greet(String name);
    }

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        // The first program argument, if given, replaces the default localhost:32570 as the center
        // address.
        props.setProperty("yee.server.address", args.length > 0 ? args[0] : "localhost:32570");
        ServiceMirror mirror = new ServiceMirror("mirrorExample", props);
        mirror.open();
        try {
            Set<String> nodeIds = mirror.lookupAllDestinations(NodeControlService.class);
            System.out.println("Nodes providing NodeControlService: " + nodeIds);
            for (String nodeId : nodeIds) {
                // This lookup names a node id, so the returned proxy acts on that node only; the
                // following calls all go to the same node.
                NodeControlService control = (NodeControlService) mirror.lookup(nodeId, NodeControlService.class);
                // Printing before the stop, after it and after the restart lets the console show
                // echo1 leave its state and regain it.
                printStates(nodeId, control);
                control.stopComponent("echo1");
                printStates(nodeId, control);
                control.startComponent("echo1");
                printStates(nodeId, control);
            }

            // This lookup passes only the service class and no node id.
            NodeNotificationMonitorService monitorService = (NodeNotificationMonitorService) mirror.lookup(
                NodeNotificationMonitorService.class);
            monitorService.notify("echo1", "hello from the mirror");
            System.out.println("Notified 'echo1' (see the nodes' consoles)");

            // Each tag key maps to an array of values, the same shape NodeBean uses for its tags.
            Map<String, String[]> tags = new HashMap<>();
            tags.put("env", new String[]{"dev"});
            System.out.println("Nodes tagged env=dev: " + mirror.lookupByTags(NodeControlService.class, tags));
            System.out.println("Nodes named like '.*Node': "
                + mirror.lookupByNamePattern(NodeControlService.class, ".*Node"));

            // The cast gives the lambda its target type; the service is looked up by the same name
            // and unregistered again before the mirror closes.
            mirror.registNamedService("greeter", Greeter.class, (Greeter) name -> "Hello, " + name + "!");
            Greeter greeter = (Greeter) mirror.lookupNamedService("greeter");
            System.out.println("Named service 'greeter': " + greeter.greet("morten"));
            mirror.unregistNamedService("greeter");
        } finally {
            mirror.close();
        }
    }

    static void printStates(String nodeId, NodeControlService control) {
        for (ComponentState state : control.getAllComponentStates()) {
            System.out.println(String.format("%s/%s: %s", nodeId, state.getId(), state.getMortenState()));
        }
    }
}
