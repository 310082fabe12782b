/*
 * A SimpleDataCreator feeds maps with a rising counter to a SimpleMapPrinter through a FlowMockup.
 * The flow is run twice while System.out is captured, and the test checks that items 1, 2 and 3
 * were all printed.
 */
package org.gardavan.morten.mockup;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.gardavan.morten.component.TenonComponent;
import org.gardavan.morten.mortise.NotificationMortise;
import org.junit.jupiter.api.Test;

class FlowMockupTest {

    @Test
    void printerGetsEveryGeneratedItem() throws Exception {
        // The counter lives outside the flow, so numbering goes on across runs: the first run
        // prints {item=1} and {item=2}, and the second run is expected to print {item=3}.
        AtomicInteger count = new AtomicInteger();
        SimpleDataCreator<Map<String, Object>> creator = new SimpleDataCreator<>("creator", 2, 1000,
            () -> Map.of("item", count.incrementAndGet()));
        SimpleMapPrinter printer = new SimpleMapPrinter("printer");
        for (TenonComponent component : new TenonComponent[]{creator, printer}) {
            component.getContainerContext().registService(NotificationMortise.class, new NotificationMortiseMockup());
        }
        // The creator is the flow's start, and its outport1 is wired to the printer's inport1.
        FlowMockup flow = new FlowMockup().begin(new TenonComponent[]{creator})
            .then("creator", "outport1", printer, "inport1");
        flow.queue();

        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes printed text visible in the buffer at once, which the polling loop below
        // relies on.
        System.setOut(new PrintStream(captured, true));
        try {
            // a second run after the first has ended emits again
            for (String last : new String[]{"Has no more data!", "{item=3}"}) {
                // Each pass polls up to 50 times, 100 ms apart, for its marker text, then stops
                // and destroys the flow. Re-initializing the same flow after destroy is expected
                // to work.
                flow.initialize();
                flow.start();
                for (int i = 0; i < 50 && !captured.toString().contains(last); i++) {
                    Thread.sleep(100);
                }
                flow.stop().destroy();
            }
        } finally {
            System.setOut(out);
        }
        String printed = captured.toString();
        assertTrue(printed.contains("{item=1}") && printed.contains("{item=2}") && printed.contains("{item=3}"),
            printed);
    }
}
