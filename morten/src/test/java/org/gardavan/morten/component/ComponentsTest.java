/*
 * Tests the component base classes through small subclasses: Doubler for
 * AbstractSimpleFunctionHandler, Source for AbstractSimpleInputComponent, and an anonymous
 * AbstractTenonService. One test checks that a handler passes data through unchanged unless
 * started. Another checks what a failed start leaves behind and that clear-measures notifications
 * stop after destroy. The last checks the port counts each base class accepts. Every context
 * shares the notifications field, which lets a test fire notifications at the component it built.
 */
package org.gardavan.morten.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.node.GeneralFlowConnection;
import org.gardavan.flowx.node.InputTransparentPort;
import org.gardavan.morten.mockup.ContainerContextMockup;
import org.gardavan.morten.mockup.NotificationMortiseMockup;
import org.gardavan.morten.mortise.ContainerContext;
import org.gardavan.morten.mortise.MortenMeasures;
import org.gardavan.morten.mortise.MortenState;
import org.gardavan.morten.mortise.NotificationMortise;
import org.junit.jupiter.api.Test;

class ComponentsTest {

    /**
     * Doubles each Integer; cleared counts clear-measures calls, and a non-null startFailure makes
     * innerStart throw it.
     */
    static class Doubler extends AbstractSimpleFunctionHandler<Integer> {
        int cleared;
        RuntimeException startFailure;

        Doubler(FlowNodeMetadata flowNodeMetadata, ContainerContext containerContext) {
            super(flowNodeMetadata, containerContext);
        }

        protected Integer innerHandle(Integer data) {
            return data * 2;
        }

        protected void innerStart() {
            if (startFailure != null) {
                throw startFailure;
            }
        }

        protected void innerStop() {
        }

        protected void innerInitialize() {
        }

        protected void innerDestroy() {
        }

        public void clearMeasuses() {
            cleared++;
        }
    }

    static class Source extends AbstractSimpleInputComponent<Integer> {
        Source(FlowNodeMetadata flowNodeMetadata, ContainerContext containerContext) {
            super(flowNodeMetadata, containerContext);
        }

        protected void innerStart() {
        }

        protected void innerStop() {
        }

        protected void innerInitialize() {
        }

        protected void innerDestroy() {
        }
    }

    NotificationMortiseMockup notifications = new NotificationMortiseMockup();

    ContainerContext context() throws Exception {
        ContainerContextMockup context = new ContainerContextMockup();
        context.registService(NotificationMortise.class, notifications);
        return context;
    }

    /**
     * Builds metadata for component c1, with input ports in0, in1, … and output ports out0, out1,
     * ….
     */
    static FlowNodeMetadata metadata(int inputs, int outputs) {
        FlowNodeMetadata metadata = new FlowNodeMetadata("c1", "component");
        for (int i = 0; i < inputs; i++) {
            metadata.getInputPorts().add(new FlowPortMetadata("in" + i));
        }
        for (int i = 0; i < outputs; i++) {
            metadata.getOutputPorts().add(new FlowPortMetadata("out" + i));
        }
        return metadata;
    }

    @Test
    void handlerPassesItemsUnchangedUnlessStarted() throws Exception {
        Doubler doubler = new Doubler(metadata(1, 1), context());
        List<Integer> received = new ArrayList<>();
        // The sink's listener collects every item that arrives; the test adds the connection to
        // both ends by hand.
        InputTransparentPort<Integer> sink = new InputTransparentPort<>("sink", null);
        sink.setFlowDataListener(received::add);
        FlowPort out = doubler.getOutputPortByName("out0");
        GeneralFlowConnection connection = new GeneralFlowConnection("c", out, sink);
        out.getToConnections().add(connection);
        sink.getFromConnections().add(connection);

        FlowPort in = doubler.getInputPortByName("in0");
        // Before start the item passes unchanged, so 3 arrives; while started it is doubled to 6;
        // after stop 4 arrives unchanged.
        in.write(3);
        doubler.start();
        in.write(3);
        doubler.stop();
        in.write(4);
        assertEquals(List.of(3, 6, 4), received);
    }

    @Test
    void failedStartKeepsStateAndMeasuresClearStopsAtDestroy() throws Exception {
        Doubler doubler = new Doubler(metadata(1, 1), context());
        doubler.initialize();
        // initialize subscribes to NTF_CLEAR_MEASURES, so this notification calls clearMeasuses
        // once.
        notifications.notify(MortenMeasures.NTF_CLEAR_MEASURES, null);
        assertEquals(1, doubler.cleared);

        doubler.startFailure = new IllegalStateException("no start");
        assertThrows(IllegalStateException.class, doubler::start);
        // A failed start leaves the control state null and records the exception message in the
        // snapshot, and a later start still succeeds.
        assertNull(doubler.getControlState());
        assertTrue(doubler.getComponentStateSnapshot().getExceptions().contains("no start"));
        doubler.startFailure = null;
        doubler.start();
        assertEquals(MortenState.STARTED, doubler.getComponentStateSnapshot().getMortenState());

        doubler.destroy();
        notifications.notify(MortenMeasures.NTF_CLEAR_MEASURES, null);
        // The count stays at 1, so after destroy the handler no longer receives the notification.
        assertEquals(1, doubler.cleared);
    }

    @Test
    void portRulesOfTheBaseClasses() throws Exception {
        ContainerContext context = context();
        // A handler with two inputs or with no output is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new Doubler(metadata(2, 1), context));
        assertThrows(IllegalArgumentException.class, () -> new Doubler(metadata(1, 0), context));
        // Source refuses any input port but accepts one output; the service base refuses even a
        // component with only one output port.
        assertThrows(UnsupportedOperationException.class, () -> new Source(metadata(1, 1), context));
        assertEquals(1, new Source(metadata(0, 1), context).getOutputPorts().size());
        assertThrows(UnsupportedOperationException.class, () -> new AbstractTenonService(metadata(0, 1), context) {
            protected void innerStart() {
            }

            protected void innerStop() {
            }

            protected void innerInitialize() {
            }

            protected void innerDestroy() {
            }
        });
    }
}
