/*
 * Checks how NotificationContext forwards monitoring to a NodeNotificationMonitorService. Nothing
 * is sent before registMonitoredNotifications finds names; later additions send only names new to
 * the context, and removals send only names no listener still wants. Each listener hears only the
 * notifications it monitors.
 */
package org.gardavan.morten.node.leaf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.gardavan.morten.mortise.NotificationListener;
import org.gardavan.morten.node.service.NodeNotificationMonitorService;
import org.junit.jupiter.api.Test;

class NotificationContextTest {

    @Test
    void sendsOnlyFirstMonitorsAndLastUnmonitorsOnceRegistered() {
        List<String> sent = new ArrayList<>();
        NotificationContext context = new NotificationContext("n1", new NodeNotificationMonitorService() {
            public void monitorNotifications(String nodeId, String[] notifications) {
                sent.add("+" + nodeId + Arrays.toString(notifications));
            }

            public void unMonitorNotifications(String nodeId, String[] notifications) {
                sent.add("-" + nodeId + Arrays.toString(notifications));
            }

            public void notify(String notification, Object body) {
            }
        });
        List<String> heard = new ArrayList<>();
        NotificationListener a = (name, body) -> heard.add("a:" + name + ":" + body);
        NotificationListener b = (name, body) -> heard.add("b:" + name + ":" + body);

        // The first registration finds no names and sends nothing, and monitoring x before the
        // second registration is only kept locally.
        context.registMonitoredNotifications();
        context.monitorNotifications(new String[]{"x"}, a);
        assertEquals(List.of(), sent);
        context.registMonitoredNotifications();
        assertEquals(List.of("+n1[x]"), sent);

        // x is already monitored, so b adding x and y sends only y.
        context.monitorNotifications(new String[]{"x", "y"}, b);
        context.onNotification("y", 1);
        // a dropping x sends nothing because b still wants x, so x with body 2 still reaches b.
        context.unMonitorNotifications(new String[]{"x"}, a);
        context.onNotification("x", 2);
        // b's removal leaves no listener, so x and y go out in one call and notification 3 reaches
        // nobody.
        context.unMonitorNotifications(new String[]{"x", "y"}, b);
        context.onNotification("x", 3);
        assertEquals(List.of("+n1[x]", "+n1[y]", "-n1[x, y]"), sent);
        assertEquals(List.of("b:y:1", "b:x:2"), heard);
    }
}
