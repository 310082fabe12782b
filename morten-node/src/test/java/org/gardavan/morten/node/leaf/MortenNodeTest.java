/*
 * Runs a MortenNode in Offline mode against files written to a fresh temporary directory for each
 * test. Those files are a two-component flow, a compware alias file, and a stored properties file
 * under ware/node1 whose values override name and tags. System.out is swapped for a tee, so tests
 * can search the components' log lines while they still reach the console. The tests cover start,
 * stop and restart; the shell that main serves until exit; the control service and container
 * context; local tag changes; and failures from bad settings.
 */
package org.gardavan.morten.node.leaf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.gardavan.morten.exception.MortenRuntimeException;
import org.gardavan.morten.mortise.ComponentState;
import org.gardavan.morten.mortise.ComponentStateSnapshot;
import org.gardavan.morten.mortise.MortenState;
import org.gardavan.morten.node.dto.NodeBean;
import org.gardavan.morten.node.service.NodeControlService;
import org.gardavan.net.telnet.NetTerminal;
import org.gardavan.net.telnet.SimpleShellServer;
import org.gardavan.timerx.scheduler.TimerJob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MortenNodeTest {

    static final String PORTS = "<inputPort name=\"inport\"/><outputPort name=\"outport\"/>";
    /**
     * echo1 is named by class and echo2 by the alias, and echo1's outport feeds echo2's inport.
     */
    static final String FLOW = "<flowNodes><flowNode id=\"flow1\" name=\"mortenFlow\">"
        + "<flowNode id=\"echo1\" name=\"org.gardavan.morten.component.EmptyComponent\">" + PORTS + "</flowNode>"
        + "<flowNode id=\"echo2\" name=\"emptyComponent\">" + PORTS + "</flowNode>"
        + "<connection fromNode=\"echo1\" fromPort=\"outport\" toNode=\"echo2\" toPort=\"inport\"/>"
        + "</flowNode></flowNodes>";

    @TempDir
    Path dir;
    Properties props = new Properties();
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeEach
    void writeSettings() throws Exception {
        Files.writeString(dir.resolve("flow.xml"), FLOW);
        Files.writeString(dir.resolve("compware.properties"),
            "emptyComponent=org.gardavan.morten.component.EmptyComponent\n");
        Files.createDirectories(dir.resolve("ware"));
        // The stored file is named after the node id; the tests expect its name storedName and its
        // quoted tag value "b,c" (split into b and c) to win over fileName and zone:a in props.
        Files.writeString(dir.resolve("ware/node1"), "morten.node.name=storedName\nmorten.node.tags=zone:\"b,c\"\n");
        props.setProperty("morten.node.id", "node1");
        props.setProperty("morten.node.name", "fileName");
        props.setProperty("morten.node.location", "lab");
        props.setProperty("morten.node.tags", "zone:a");
        props.setProperty("morten.node.propsware.path", dir.resolve("ware").toString());
        props.setProperty("morten.node.leaf.workmode", "Offline");
        props.setProperty("morten.node.leaf.configfile", dir.resolve("flow.xml").toString());
        props.setProperty("morten.node.leaf.compware", dir.resolve("compware.properties").toString());
        // Binding port 0 gets a free port from the system; the socket closes at once so the node's
        // shell can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            props.setProperty("morten.node.leaf.shellserverport", String.valueOf(socket.getLocalPort()));
        }
        // Autoflush makes each println reach the tee immediately, so printed is current when a
        // test reads it.
        System.setOut(new PrintStream(new TeeStream(), true));
    }

    @AfterEach
    void restoreOut() {
        // Puts the real stream back; otherwise later tests would keep writing into this test's
        // buffer.
        System.setOut(out);
    }

    /**
     * Overrides the block write to copy each block to printed and to the real console, bypassing
     * its own buffer.
     */
    class TeeStream extends ByteArrayOutputStream {
        @Override
        public synchronized void write(byte[] b, int off, int len) {
            printed.write(b, off, len);
            out.write(b, off, len);
        }
    }

    int port() {
        return Integer.parseInt(props.getProperty("morten.node.leaf.shellserverport"));
    }

    /**
     * Requires exactly two components, each in the given state, and uses the component id as the
     * failure message.
     */
    static void assertAllStates(MortenNode node, MortenState state) {
        List<ComponentState> states = node.getAllComponentStates();
        assertEquals(2, states.size());
        for (ComponentState componentState : states) {
            assertEquals(state, componentState.getMortenState(), componentState.getId());
        }
    }

    @Test
    void startsOfflineStopsDestroyingComponentsAndStartsAgain() {
        MortenNode node = new MortenNode(props);
        // The name comes from the stored file and the location from props, since the file sets no
        // location.
        assertEquals("storedName", node.getName());
        assertEquals("lab", node.getLocation());
        assertArrayEquals(new String[]{"b", "c"}, node.getTags().get("zone"));

        node.start();
        assertAllStates(node, MortenState.STARTED);
        ComponentStateSnapshot first = node.getComponentStateSnapshot("echo1");
        node.stop();
        String log = printed.toString();
        // Stop must log inner stop before inner destroy. Splitting with limit -1 keeps trailing
        // empty pieces, so pieces minus one counts the occurrences: "D x D" gives 3 pieces and 2
        // destroys, one per component.
        assertTrue(log.indexOf("Invoke inner stop!") < log.indexOf("Invoke inner destroy!"), log);
        assertEquals(2, log.split("Invoke inner destroy!", -1).length - 1, log);

        node.start();
        try {
            assertAllStates(node, MortenState.STARTED);
            // A new snapshot object after restart shows that stop destroyed the components and
            // start built them again.
            assertNotSame(first, node.getComponentStateSnapshot("echo1"));
        } finally {
            node.stop();
        }
    }

    @Test
    void shellAnswersUntilExit() throws Exception {
        // Saves props to a file because main takes a file path.
        Path file = dir.resolve("node.properties");
        try (FileOutputStream fos = new FileOutputStream(file.toFile())) {
            props.store(fos, null);
        }
        // main blocks until the shell receives exit, so it runs on its own thread; the lambda
        // wraps IOException because a Runnable cannot throw checked exceptions.
        Thread main = new Thread(() -> {
            try {
                MortenNode.main(new String[]{file.toString()});
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        main.start();
        // the shell opens before the flows start: ask until echo1, started last, answers STARTED
        Socket socket = null;
        PrintWriter writer = null;
        BufferedReader reader = null;
        String answer = null;
        // Polls every 100 ms for at most 100 tries, about 10 s. A ConnectException means the shell
        // is not listening yet, and each retry closes the previous socket before opening a new
        // one.
        for (int i = 0; answer == null || !answer.matches("id:echo1;duration:\\d+;state:STARTED"); i++) {
            assertTrue(i < 100, "not started: " + answer);
            Thread.sleep(100);
            if (socket != null) {
                socket.close();
            }
            try {
                socket = new Socket("localhost", port());
            } catch (ConnectException e) {
                socket = null;
                continue;
            }
            // A 10 s read timeout makes a silent shell fail the test instead of hanging it.
            socket.setSoTimeout(10000);
            writer = new PrintWriter(socket.getOutputStream(), true);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            writer.println("showState echo1");
            answer = reader.readLine();
        }
        // The last connected socket is reused and closed by try-with-resources when the checks
        // end.
        try (Socket shell = socket) {
            writer.println("showAllStates");
            // showAllStates answers one line per component, echo2 first.
            assertTrue(reader.readLine().matches("id:echo2;duration:\\d+;state:STARTED"));
            assertTrue(reader.readLine().matches("id:echo1;duration:\\d+;state:STARTED"));
            writer.println("showState echo2");
            assertTrue(reader.readLine().matches("id:echo2;duration:\\d+;state:STARTED"));
            writer.println("showState nope");
            assertEquals("Not found component 'nope'!", reader.readLine());
            writer.println("showMeasure echo1");
            assertTrue(reader.readLine().startsWith("id:echo1;"));
            // showMeasure answers an id line followed by two separator lines.
            assertEquals("###################", reader.readLine());
            assertEquals("###################", reader.readLine());
            writer.println("showAllMeasures");
            // The six lines of showAllMeasures match three lines for each of the two components;
            // they are read only to clear the stream.
            for (int i = 0; i < 6; i++) {
                reader.readLine();
            }
            writer.println("exit");
            assertEquals("exit morten node 'storedName'!", reader.readLine());
        }
        // After exit, main must return within 10 s and the shell port must refuse connections.
        main.join(10000);
        assertTrue(!main.isAlive(), "main still waits");
        assertThrows(ConnectException.class, () -> new Socket("localhost", port()).close());
    }

    @Test
    void controlServiceAndContainerContextWorkOffline() throws Exception {
        MortenNode node = new MortenNode(props);
        node.start();
        try {
            // The test reaches the containerContext field directly because it sits in the same
            // package as MortenNode.
            MortenNode.InnerContainerContext context = node.containerContext;
            NodeControlService control = (NodeControlService) context.localLookup(NodeControlService.class);
            control.stopComponent("echo1");
            assertEquals(MortenState.STOPPED, control.getComponentStateSnapshot("echo1").getMortenState());
            // Stopping echo1 leaves the first entry, echo2, still started.
            assertEquals(MortenState.STARTED, control.getAllComponentStates().get(0).getMortenState());
            control.startComponent("echo1");
            assertEquals(2, control.getAllComponentStateSnapshot().size());
            assertAllStates(node, MortenState.STARTED);

            // updateConfiguration writes the new XML into the configured flow file; only that file
            // is checked here.
            control.updateConfiguration(FLOW.replace("echo2", "echo3"));
            assertTrue(Files.readString(dir.resolve("flow.xml")).contains("echo3"));
            NodeBean bean = new NodeBean("node1");
            bean.setName("renamed");
            bean.setLocation("moon");
            bean.setTags(Map.of("k", new String[]{"v"}));
            // Offline, updateNode applies the new name, location and tags straight to the running
            // node.
            control.updateNode(bean);
            assertEquals("renamed", node.getName());
            assertEquals("moon", node.getLocation());
            assertArrayEquals(new String[]{"v"}, node.getTags().get("k"));

            Properties stored = new Properties();
            stored.setProperty("x", "1");
            context.storeProperties("comp1", stored);
            assertEquals(stored, context.loadProperties("comp1"));
            context.registLocalService(Runnable.class, (Runnable) () -> { });
            assertTrue(context.localLookup(Runnable.class) instanceof Runnable);
            // The command is added to the running shell; the first word selects it, and the rest,
            // "you", arrives as args.
            context.registerCommand("hello", new SimpleShellServer.Command() {
                public String getCommandPrompt() {
                    return "hello [name]";
                }

                public void execute(String name, String args, NetTerminal terminal) throws IOException {
                    terminal.writeLine("hello " + args);
                }
            });
            try (Socket shell = new Socket("localhost", port())) {
                new PrintWriter(shell.getOutputStream(), true).println("hello you");
                assertEquals("hello you", new BufferedReader(new InputStreamReader(shell.getInputStream())).readLine());
            }
            CountDownLatch ran = new CountDownLatch(1);
            // schedule returns true when it accepts the job, and the latch proves the job ran
            // within 5 s.
            assertTrue(context.schedule(new TimerJob("job1", null, ran::countDown)));
            assertTrue(ran.await(5, TimeUnit.SECONDS));
        } finally {
            node.stop();
        }
    }

    @Test
    void tagsChangeLocallyOffline() {
        MortenNode node = new MortenNode(props);
        node.start();
        try {
            MortenNode.InnerContainerContext context = node.containerContext;
            // setTag replaces the stored values and removeTag returns them; afterwards getTag
            // gives null, and the components keep running.
            context.setTag("zone", new String[]{"d"});
            assertArrayEquals(new String[]{"d"}, context.getTag("zone"));
            assertArrayEquals(new String[]{"d"}, context.removeTag("zone"));
            assertNull(context.getTag("zone"));
            assertAllStates(node, MortenState.STARTED);
        } finally {
            node.stop();
        }
    }

    @Test
    void badSettingsFailAndLeaveTheNodeStopped() throws Exception {
        // Cloning leaves the shared props untouched for the later steps.
        Properties noId = (Properties) props.clone();
        noId.remove("morten.node.id");
        assertThrows(IllegalArgumentException.class, () -> new MortenNode(noId));
        Properties badMode = (Properties) props.clone();
        // The work mode is case-sensitive: "offline" is rejected while "Offline" is accepted.
        badMode.setProperty("morten.node.leaf.workmode", "offline");
        assertThrows(IllegalArgumentException.class, () -> new MortenNode(badMode));

        // Without the flow file, start throws and leaves the shell port closed; once the file is
        // restored, the same node object starts and stops normally.
        Files.delete(dir.resolve("flow.xml"));
        MortenNode node = new MortenNode(props);
        assertThrows(MortenRuntimeException.class, node::start);
        assertThrows(ConnectException.class, () -> new Socket("localhost", port()).close());
        Files.writeString(dir.resolve("flow.xml"), FLOW);
        node.start();
        node.stop();
    }
}
