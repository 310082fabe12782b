package stubs.center;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.morten.component.EmptyComponent;
import org.gardavan.morten.exception.MortenRuntimeException;
import org.gardavan.morten.mirror.ServiceMirror;
import org.gardavan.morten.mortise.ContainerContext;
import org.gardavan.morten.mortise.MortenEvent;
import org.gardavan.morten.mortise.MortenState;
import org.gardavan.morten.node.leaf.MortenBreakedEvent;
import org.gardavan.morten.node.leaf.MortenConnectedEvent;
import org.gardavan.morten.node.leaf.MortenNode;
import org.gardavan.morten.node.service.NodeControlService;
import org.gardavan.morten.node.service.NodeNotificationMonitorService;
import org.gardavan.morten.node.service.NodeNotificationService;
import org.gardavan.yee.exception.ConnectionException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnlineNodeTest {

    /** A component of the node's flow that lets the test reach the node's container context. */
    public static class Recorder extends EmptyComponent {
        static volatile Recorder last;

        public Recorder(FlowNodeMetadata flowNodeMetadata, ContainerContext containerContext) {
            super(flowNodeMetadata, containerContext);
            last = this;
        }
    }

    static final String PORTS = "<inputPort name=\"inport\"/><outputPort name=\"outport\"/>";
    static final String FLOW = "<flowNodes><flowNode id=\"flow1\" name=\"mortenFlow\">"
        + "<flowNode id=\"echo1\" name=\"org.gardavan.morten.component.EmptyComponent\">" + PORTS + "</flowNode>"
        + "<flowNode id=\"echo2\" name=\"stubs.center.OnlineNodeTest$Recorder\">" + PORTS + "</flowNode>"
        + "<connection fromNode=\"echo1\" fromPort=\"outport\" toNode=\"echo2\" toPort=\"inport\"/>"
        + "</flowNode></flowNodes>";

    @TempDir
    Path dir;
    CenterServer center;
    ServiceMirror mirror;
    Properties props = new Properties();
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeEach
    void startCenter() throws Exception {
        System.setOut(new PrintStream(new ByteArrayOutputStream() {
            @Override
            public synchronized void write(byte[] b, int off, int len) {
                printed.write(b, off, len);
                out.write(b, off, len);
            }
        }, true));
        center = new CenterServer(0);
        center.start();
        Files.writeString(dir.resolve("flow.xml"), FLOW);
        props.setProperty("morten.node.id", "node1");
        props.setProperty("morten.node.name", "onlineNode");
        props.setProperty("morten.node.tags", "zone:east");
        props.setProperty("morten.node.propsware.path", dir.resolve("ware").toString());
        props.setProperty("morten.node.leaf.workmode", "Online");
        props.setProperty("morten.node.leaf.configfile", dir.resolve("flow.xml").toString());
        try (ServerSocket socket = new ServerSocket(0)) {
            props.setProperty("morten.node.leaf.shellserverport", String.valueOf(socket.getLocalPort()));
        }
        props.setProperty("yee.server.address", "localhost:" + center.getPort());
        props.setProperty("yee.heartbeat.interval", "200");
        props.setProperty("yee.reconnect.interval", "200");
    }

    @AfterEach
    void stopCenter() throws Exception {
        if (mirror != null) {
            mirror.close();
        }
        center.stop();
        System.setOut(out);
    }

    ServiceMirror mirror() throws Exception {
        if (mirror == null) {
            mirror = new ServiceMirror("tester", props);
            mirror.open();
        }
        return mirror;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception notYet) {
            }
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    NodeControlService control() throws Exception {
        return (NodeControlService) mirror().lookup("node1", NodeControlService.class);
    }

    @Test
    void unregisteredNodeRegistersWithItsLocalFlowAndServices() throws Exception {
        MortenNode node = new MortenNode(props);
        node.start();
        try {
            assertTrue(center.services.isRegisted("node1"));
            assertEquals(FLOW, center.services.getConfiguration("node1"));
            assertArrayEquals(new String[]{"east"}, center.services.getTag("node1", "zone"));
            assertEquals(Set.of("node1"), mirror().lookupAllDestinations(NodeControlService.class));
            assertEquals(Set.of("node1"), mirror().lookupAllDestinations(NodeNotificationService.class));
            assertEquals(Set.of("echo1", "echo11", "echo2", "echo22", "ntf.measures.clear"),
                center.services.monitors.get("node1"));
            waitFor(() -> printed.toString().contains("node1 heartbeat: keepAlive"));
        } finally {
            node.stop();
        }
    }

    @Test
    void configurationFollowsTheConfigMode() throws Exception {
        MortenNode first = new MortenNode(props);
        first.start();
        first.stop();
        String changed = FLOW.replace("echo1", "echo3");
        center.services.setConfiguration("node1", changed);
        MortenNode node = new MortenNode(props);
        node.start();
        node.stop();
        assertEquals(changed, Files.readString(dir.resolve("flow.xml")));
        assertNotNull(node.getComponentStateSnapshot("echo3"));

        Files.writeString(dir.resolve("flow.xml"), FLOW);
        props.setProperty("morten.node.leaf.configmode", "LocalPriority");
        node = new MortenNode(props);
        node.start();
        node.stop();
        assertEquals(FLOW, center.services.getConfiguration("node1"));
        assertNotNull(node.getComponentStateSnapshot("echo1"));
    }

    @Test
    void heartbeatCarriesTheLoadWithLoadmon() throws Exception {
        props.setProperty("morten.node.leaf.loadmon", "true");
        props.setProperty("morten.node.leaf.storagepath", dir.toString());
        MortenNode node = new MortenNode(props);
        node.start();
        try {
            waitFor(() -> printed.toString().contains("node1 heartbeat: {\"cpuUsage\":"));
        } finally {
            node.stop();
        }
    }

    @Test
    void remoteControlThroughAServiceMirror() throws Exception {
        MortenNode node = new MortenNode(props);
        node.start();
        try {
            NodeControlService control = control();
            control.stopComponent("echo1");
            assertEquals(MortenState.STOPPED, control.getComponentStateSnapshot("echo1").getMortenState());
            assertEquals(MortenState.STOPPED, node.getComponentStateSnapshot("echo1").getMortenState());
            control.startComponent("echo1");
            assertEquals(2, control.getAllComponentStateSnapshot().size());
            control.getAllComponentStates().forEach(state -> assertEquals(MortenState.STARTED, state.getMortenState()));
        } finally {
            node.stop();
        }
    }

    @Test
    void notificationsReachMonitoringComponentsUntilTheyAreDestroyed() throws Exception {
        MortenNode node = new MortenNode(props);
        node.start();
        NodeNotificationMonitorService monitor = (NodeNotificationMonitorService) mirror().lookup(
            NodeNotificationMonitorService.class);
        try {
            monitor.notify("echo1", "hi");
            assertTrue(printed.toString().contains("notify:echo1:hi"));
            assertTrue(printed.toString().contains("notify:echo2:hi"));
        } finally {
            node.stop();
        }
        Set<String> monitored = center.services.monitors.get("node1");
        assertEquals(Set.of(), monitored);
        monitor.notify("echo1", "bye");
        assertFalse(printed.toString().contains("notify:echo1:bye"));
    }

    @Test
    void tagsSetByAComponentReachTheCenter() throws Exception {
        MortenNode node = new MortenNode(props);
        node.start();
        try {
            ContainerContext context = Recorder.last.getContainerContext();
            assertArrayEquals(new String[]{"east"}, context.setTag("zone", new String[]{"west"}));
            assertArrayEquals(new String[]{"west"}, center.services.getTag("node1", "zone"));
            assertEquals(Set.of("node1"),
                mirror().lookupByTags(NodeControlService.class, Map.of("zone", new String[]{"north", "west"})));
            assertEquals(Set.of(), mirror().lookupByTags(NodeControlService.class, Map.of("zone", new String[]{"east"})));
            assertEquals(Set.of("node1"), mirror().lookupByNamePattern(NodeControlService.class, "online.*"));
            assertArrayEquals(new String[]{"west"}, context.removeTag("zone"));
            assertEquals(Set.of(), mirror().lookupByTags(NodeControlService.class, Map.of("zone", new String[]{"west"})));
        } finally {
            node.stop();
        }
    }

    @Test
    void nodeReconnectsAfterACenterRestart() throws Exception {
        MortenNode node = new MortenNode(props);
        node.start();
        try {
            List<MortenEvent> events = new CopyOnWriteArrayList<>();
            Recorder.last.getContainerContext().registEventListener(events::add);
            center.stop();
            waitFor(() -> events.size() > 0);
            center = new CenterServer(Integer.parseInt(props.getProperty("yee.server.address").split(":")[1]));
            center.start();
            waitFor(() -> events.size() > 1);
            assertInstanceOf(MortenBreakedEvent.class, events.get(0));
            assertInstanceOf(MortenConnectedEvent.class, events.get(1));
            assertEquals(Set.of("node1"), mirror().lookupAllDestinations(NodeControlService.class));
            assertTrue(center.services.monitors.get("node1").contains("echo1"));
            control().stopComponent("echo2");
            assertEquals(MortenState.STOPPED, node.getComponentStateSnapshot("echo2").getMortenState());
        } finally {
            node.stop();
        }
    }

    @Test
    void nodeWithoutAHubFailsToStart() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            props.setProperty("yee.server.address", "localhost:" + socket.getLocalPort());
        }
        MortenNode node = new MortenNode(props);
        MortenRuntimeException e = assertThrows(MortenRuntimeException.class, node::start);
        assertInstanceOf(ConnectionException.class, e.getCause());
        int port = Integer.parseInt(props.getProperty("morten.node.leaf.shellserverport"));
        assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
    }
}
