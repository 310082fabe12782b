/*
 * Keeps a map from notification name to the listeners subscribed to it, passes incoming
 * notifications to those listeners, and reports subscription changes for this node to a monitor
 * service. Subscriptions made before registMonitoredNotifications stay in the local map only. That
 * call sends every cached name at once and sets the synchronized flag. After that,
 * monitorNotifications and unMonitorNotifications report only the names that gain their first
 * listener or lose their last. Every public method is synchronized on the instance, so the map and
 * the flag are guarded by that one lock.
 */
package org.gardavan.morten.node.leaf;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.gardavan.morten.mortise.NotificationListener;
import org.gardavan.morten.mortise.NotificationMortise;
import org.gardavan.morten.node.service.NodeNotificationMonitorService;
import org.gardavan.morten.node.service.NodeNotificationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationContext implements NotificationMortise,
        NodeNotificationService {

    protected static final Logger logger = LoggerFactory
            .getLogger(NotificationContext.class);

    protected String nodeId;

    protected NodeNotificationMonitorService notificationMonitorService;

    /**
     * A key stays only while its set has listeners, because unMonitorNotifications removes it when
     * the last one leaves, so a key being present means the name is monitored.
     */
    protected Map<String, Set<NotificationListener>> notificationCache = new HashMap<String, Set<NotificationListener>>();

    /**
     * Stays false until registMonitoredNotifications succeeds with a non-empty map, and while
     * false no subscription change reaches the monitor service.
     */
    protected boolean synchronized2Server = false;

    public NotificationContext(String nodeId,
            NodeNotificationMonitorService notificationMonitorService) {
        super();
        this.nodeId = nodeId;
        this.notificationMonitorService = notificationMonitorService;
    }

    /**
     * A listener that throws is logged and the rest still get the notification. The listeners are
     * called over a copy of the set, so one may subscribe or unsubscribe from inside the callback.
     */
    public synchronized void onNotification(String notification, Object body) {
        Set<NotificationListener> listeners = this.notificationCache
                .get(notification);
        // A notification nobody subscribed to is dropped without logging.
        if (listeners == null) {
            return;
        }
        for (NotificationListener listener : new LinkedList<NotificationListener>(listeners)) {
            try {
                listener.onNotification(notification, body);
            } catch (Throwable t) {
                logger.warn(String.format(
                        "Deal notification '%s' failed!", notification), t);
            }
        }
    }

    public synchronized void monitorNotifications(String[] notifications,
            NotificationListener listener) {
        Validate.notEmpty(notifications, "notifications is empty!");
        Validate.notNull(listener, "listener is null!");
        List<String> monitoredNotifications = new LinkedList<String>();
        for (int i = 0; i < notifications.length; i++) {
            Set<NotificationListener> listeners = this.notificationCache
                    .get(notifications[i]);
            // The first listener for a name creates its set and marks the name as newly monitored,
            // so a name repeated in one call is reported once: ["a", "a"] yields ["a"].
            if (listeners == null) {
                listeners = new HashSet<NotificationListener>();
                this.notificationCache.put(notifications[i], listeners);
                monitoredNotifications.add(notifications[i]);
            }
            // Adding a listener already in the set leaves the set unchanged, so subscribing twice
            // needs only one unsubscribe.
            listeners.add(listener);
        }

        // only newly monitored notifications are reported once already synchronized
        if (synchronized2Server && monitoredNotifications.size() > 0) {
            this.notificationMonitorService.monitorNotifications(this.nodeId,
                    monitoredNotifications.toArray(new String[monitoredNotifications.size()]));
        }
    }

    public synchronized void unMonitorNotifications(String[] notifications,
            NotificationListener listener) {
        Validate.notEmpty(notifications, "notifications is empty!");
        Validate.notNull(listener, "listener is null!");
        List<String> unMonitoredNotifications = new LinkedList<String>();
        for (int i = 0; i < notifications.length; i++) {
            Set<NotificationListener> listeners = this.notificationCache
                    .get(notifications[i]);
            // Unknown names are skipped, and a name that still has other listeners is not
            // reported.
            if (listeners != null) {
                listeners.remove(listener);
                if (listeners.size() == 0) {
                    this.notificationCache.remove(notifications[i]);
                    unMonitoredNotifications.add(notifications[i]);
                }
            }
        }

        if (synchronized2Server && unMonitoredNotifications.size() > 0) {
            this.notificationMonitorService.unMonitorNotifications(this.nodeId,
                    unMonitoredNotifications.toArray(new String[unMonitoredNotifications.size()]));
        }
    }

    public synchronized void registMonitoredNotifications() {
        // With nothing cached the flag stays false, so later subscriptions remain local until this
        // is called again.
        if (this.notificationCache.size() == 0) {
            return;
        }
        String[] notifications = this.notificationCache.keySet().toArray(
                new String[this.notificationCache.size()]);
        // If this call throws, the flag is not set and later changes stay local.
        this.notificationMonitorService.monitorNotifications(this.nodeId,
                notifications);
        this.synchronized2Server = true;
    }

}
