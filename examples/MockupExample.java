/*
 * Runs a creator and a printer through a FlowMockup without a node. An anonymous DataCreator
 * builds each map from a running sequence number and the current time. The flow wires the
 * creator's outport1 to the printer's inport1. The lifecycle calls go in the order queue,
 * initialize, start, and then stop and destroy after a fixed sleep.
 */
import java.util.HashMap;
import java.util.Map;

import org.gardavan.morten.component.TenonComponent;
import org.gardavan.morten.mockup.DataCreator;
import org.gardavan.morten.mockup.FlowMockup;
import org.gardavan.morten.mockup.NotificationMortiseMockup;
import org.gardavan.morten.mockup.SimpleDataCreator;
import org.gardavan.morten.mockup.SimpleMapPrinter;
import org.gardavan.morten.mortise.NotificationMortise;

/**
 * Runs a creator and a printer outside a node with the mockup toolkit: every generated map is printed.
 */
public class MockupExample {
    public static void main(String[] args) throws Exception {
        DataCreator<Map<String, Object>> dataCreator = new DataCreator<Map<String, Object>>() {
            // The counter belongs to this one creator, and the pre-increment makes the first map
            // carry seq 1, the next seq 2, and so on.
            int count = 0;

            public Map<String, Object> create() {
                Map<String, Object> data = new HashMap<>();
                data.put("seq", ++count);
                data.put("time", System.currentTimeMillis());
                return data;
            }
        };
        SimpleDataCreator<Map<String, Object>> creator = new SimpleDataCreator<>("creator", 3, 1000, dataCreator);
        SimpleMapPrinter printer = new SimpleMapPrinter("printer");
        // Components monitor notifications when they initialize; each mockup context needs a NotificationMortise.
        for (TenonComponent component : new TenonComponent[]{creator, printer}) {
            component.getContainerContext().registService(NotificationMortise.class, new NotificationMortiseMockup());
        }

        FlowMockup flow = new FlowMockup().begin(new TenonComponent[]{creator})
            .then("creator", "outport1", printer, "inport1");
        flow.queue();
        flow.initialize();
        flow.start();
        // The main thread only sleeps here, so this pause decides how long the flow runs before
        // stop; stop returns the flow, which lets destroy chain onto it.
        Thread.sleep(3500);
        flow.stop().destroy();
    }
}
