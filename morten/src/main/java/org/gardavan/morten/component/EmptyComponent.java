/*
 * Demonstration node that traces each lifecycle step to standard output. Its annotation declares
 * exactly one input and one output port, which matches the single-port checks of its parent.
 * Starting registers an event listener and stopping removes it. The initialize and destroy hooks
 * subscribe and unsubscribe two slow echo listeners, each to two notification names. Every item
 * handled while started is replaced by null before being written onward.
 */
package org.gardavan.morten.component;

import java.util.Map;

import org.gardavan.flowx.annotation.Node;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.morten.mortise.ComponentStateSnapshot;
import org.gardavan.morten.mortise.ContainerContext;
import org.gardavan.morten.mortise.MortenEvent;
import org.gardavan.morten.mortise.MortenEventListener;
import org.gardavan.morten.mortise.NotificationListener;

@Node(name = "emptyComponent", type = "n/a", version = "1.0",
        inputPorts = {@Port(name = "inport", flowDataType = "any", option = false)},
        outputPorts = {@Port(name = "outport", flowDataType = "any", option = false)})
public class EmptyComponent extends AbstractSimpleFunctionHandler<Map<String, Object>> {

    public EmptyComponent(FlowNodeMetadata flowNodeMetadata, ContainerContext containerContext) {
        super(flowNodeMetadata, containerContext);
    }

    // Prints the component id for every event received while registered.
    MortenEventListener mortenEventListener = new MortenEventListener() {
        @Override
        public void onEvent(MortenEvent event) {

            System.out.println(String.format("%s:%s", id, "onConnectedEVent"));

        }
    };

    /**
     * One instance each, subscribed on initialize and unsubscribed on destroy.
     */
    protected EchoListener echoListener = new EchoListener();
    protected EchoListener2 echoListener2 = new EchoListener2();

    @Override
    protected Map<String, Object> innerHandle(Map<String, Object> data) {
        System.out.println("=========Invoke innerHandle!");
        // Null is what handle then writes to the output port while the component is started.
        return null;
    }

    @Override
    protected void innerStart() {
        System.out.println("=========Invoke inner start!");
        // Registered here and removed in innerStop using this same field instance, so the two
        // calls must keep using it.
        containerContext.registEventListener(mortenEventListener);
    }

    @Override
    protected void innerStop() {
        containerContext.unregistEventListener(mortenEventListener);
        System.out.println("=========Invoke inner stop!");
    }

    protected void innerInitialize() {
        System.out.println("=========Invoke inner initialize!");
        // Each listener is subscribed to two notification names.
        containerContext.monitorNotifications(new String[]{"echo1", "echo11"}, echoListener);
        containerContext.monitorNotifications(new String[]{"echo2", "echo22"}, echoListener2);
    }

    protected void innerDestroy() {
        System.out.println("=========Invoke inner destroy!");
        containerContext.unMonitorNotifications(new String[]{"echo1", "echo11"}, echoListener);
        containerContext.unMonitorNotifications(new String[]{"echo2", "echo22"}, echoListener2);
    }

    @Override
    public ComponentStateSnapshot getComponentStateSnapshot() {
        System.out.println("=========Invoke get component state snapshot!");
        // Only adds a trace line; the snapshot itself comes from the parent.
        return super.getComponentStateSnapshot();
    }

    protected class EchoListener implements NotificationListener {
        @Override
        public void onNotification(String notification, Object body) {
            try {
                // Sleeps one second on whichever thread delivers the notification, before
                // printing.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // The interrupt is printed and swallowed, and the message below is still printed.
                e.printStackTrace();
            }
            // A null body throws NullPointerException here.
            System.out.println(String.format("notify:%s:%s", id, body.toString()));
        }
    }

    protected class EchoListener2 implements NotificationListener {
        @Override
        public void onNotification(String notification, Object body) {
            try {
                // A six-second pause, longer than EchoListener's, on the delivering thread.
                Thread.sleep(6000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            System.out.println(String.format("service:%s:%s", id, body.toString()));
        }
    }
}
