/*
 * Tests MortenFlowBuilder, which turns flow XML into MortenFlow objects. The helpers build that
 * XML: flow() wraps children in a flowNode with a given name, component() builds one child, and
 * context() gives a fresh mockup context that already offers NotificationMortise. The first test
 * builds two connected components, one named by an alias from a compware file and one by full
 * class name, then checks their wiring and lifecycle. The second test lists the inputs the builder
 * rejects and the exception each one raises.
 */
package org.gardavan.morten.node.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.gardavan.flowx.node.GeneralFlowConnection;
import org.gardavan.morten.component.TenonComponent;
import org.gardavan.morten.exception.MortenException;
import org.gardavan.morten.mockup.ContainerContextMockup;
import org.gardavan.morten.mockup.NotificationMortiseMockup;
import org.gardavan.morten.mortise.MortenState;
import org.gardavan.morten.mortise.NotificationMortise;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MortenFlowBuilderTest {

    /**
     * Gives every test component exactly one input port, inport, and one output port, outport.
     */
    static final String PORTS = "<inputPort name=\"inport\"/><outputPort name=\"outport\"/>";

    static String flow(String name, String children) {
        return "<flowNodes><flowNode id=\"flow1\" name=\"" + name + "\">" + children + "</flowNode></flowNodes>";
    }

    static String component(String id, String name, String inside) {
        return "<flowNode id=\"" + id + "\" name=\"" + name + "\">" + inside + "</flowNode>";
    }

    static ContainerContextMockup context() throws Exception {
        ContainerContextMockup context = new ContainerContextMockup();
        context.registService(NotificationMortise.class, new NotificationMortiseMockup());
        return context;
    }

    @Test
    void buildsTwoConnectedComponentsAndRunsThem(@TempDir Path dir) throws Exception {
        Path compware = dir.resolve("compware.properties");
        // The compware file maps the alias emptyComponent to a class, so echo2 resolves through
        // the alias while echo1 uses its full class name.
        Files.writeString(compware, "emptyComponent=org.gardavan.morten.component.EmptyComponent\n");
        String configuration = flow("mortenFlow", component("echo2", "emptyComponent", PORTS)
            + component("echo1", "org.gardavan.morten.component.EmptyComponent", PORTS)
            + "<connection fromNode=\"echo1\" fromPort=\"outport\" toNode=\"echo2\" toPort=\"inport\"/>");

        List<MortenFlow> flows = new MortenFlowBuilder(compware.toString()).buildMortenFlows(configuration, context());
        assertEquals(1, flows.size());
        MortenFlow flow = flows.get(0);
        TenonComponent echo1 = flow.getComponentById("echo1");
        TenonComponent echo2 = flow.getComponentById("echo2");
        assertNull(flow.getComponentById("echo3"));
        // The connection reached from echo1's outport must point at the very inport object of
        // echo2, which shows the connection element was wired to the built ports.
        GeneralFlowConnection connection = (GeneralFlowConnection) echo1.getOutputPortByName("outport")
            .getToConnections().iterator().next();
        assertSame(echo2.getInputPortByName("inport"), connection.getToPort());

        flow.initialize();
        // After initialize the list has echo2 before echo1, the order of the flowNode elements in
        // the XML, not the direction of the connection.
        assertEquals(List.of(echo2, echo1), flow.getAllComponents());
        flow.start();
        // State is read both from snapshots and from getControlState; after stop the flow's own
        // control state is STOPPED as well.
        assertEquals(MortenState.STARTED, flow.getComponentStateSnapshot("echo2").getMortenState());
        assertEquals(MortenState.STARTED, echo1.getControlState());
        flow.stop();
        assertEquals(MortenState.STOPPED, flow.getComponentStateSnapshot("echo1").getMortenState());
        assertEquals(MortenState.STOPPED, flow.getControlState());
        flow.destroy();
    }

    @Test
    void rejectsWhatIsNotAMortenFlow() throws Exception {
        // This builder has no compware file, so these cases name components only by full class
        // name.
        MortenFlowBuilder builder = new MortenFlowBuilder();
        String empty = "org.gardavan.morten.component.EmptyComponent";
        // A flow not named mortenFlow raises IllegalArgumentException directly, while an unknown
        // class is wrapped in MortenException with ClassNotFoundException as cause.
        assertThrows(IllegalArgumentException.class,
            () -> builder.buildMortenFlows(flow("otherFlow", component("e1", empty, PORTS)), context()));
        MortenException unknown = assertThrows(MortenException.class,
            () -> builder.buildMortenFlows(flow("mortenFlow", component("e1", "no.such.Component", PORTS)), context()));
        assertInstanceOf(ClassNotFoundException.class, unknown.getCause());
        // A component with a second input port fails with a MortenException whose cause's cause is
        // IllegalArgumentException.
        MortenException twoInputs = assertThrows(MortenException.class, () -> builder.buildMortenFlows(
            flow("mortenFlow", component("e1", empty, "<inputPort name=\"in2\"/>" + PORTS)), context()));
        assertInstanceOf(IllegalArgumentException.class, twoInputs.getCause().getCause());
        // A flowNode nested inside a component raises IllegalArgumentException, and unclosed XML
        // raises MortenException.
        assertThrows(IllegalArgumentException.class, () -> builder.buildMortenFlows(
            flow("mortenFlow", component("e1", empty, PORTS + component("e2", empty, PORTS))), context()));
        assertThrows(MortenException.class, () -> builder.buildMortenFlows("<flowNodes>", context()));
    }
}
