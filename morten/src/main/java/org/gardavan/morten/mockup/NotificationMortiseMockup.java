/*
 * Keeps an in-memory table from notification name to listener lists and delivers notify calls to
 * them synchronously on the caller's thread. monitorNotifications and unMonitorNotifications edit
 * the table and notify reads it, all synchronized on this object, so edits and deliveries never
 * interleave across threads. ContainerContextMockup forwards its monitoring calls to such an
 * object when it is registered under NotificationMortise.
 */
package org.gardavan.morten.mockup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.morten.mortise.NotificationListener;
import org.gardavan.morten.mortise.NotificationMortise;

public class NotificationMortiseMockup implements NotificationMortise
{
    /**
     * A name has an entry only while at least one listener is registered for it, because
     * unmonitoring drops lists that become empty.
     */
    protected Map<String, List<NotificationListener>> notificationCache = new HashMap<>();

    @Override
    public synchronized void monitorNotifications(String[] notifications,
        NotificationListener listener)
    {
        for (int i = 0; i < notifications.length; i++) {
            List<NotificationListener> notificationListeners = notificationCache
                .get(notifications[i]);
            if (notificationListeners == null) {
                notificationListeners = new LinkedList<>();
                notificationCache.put(notifications[i], notificationListeners);
            }
            // No duplicate check: monitoring the same listener twice for one name adds it twice,
            // so it receives each notification twice.
            notificationListeners.add(listener);
        }
    }

    @Override
    public synchronized void unMonitorNotifications(String[] notifications,
        NotificationListener listener)
    {
        for (int i = 0; i < notifications.length; i++) {
            List<NotificationListener> notificationListeners = notificationCache
                .get(notifications[i]);
            // Names never monitored are skipped rather than failing.
            if (notificationListeners == null) {
                continue;
            }
            // Removes only the first occurrence, so a listener added twice needs two unmonitor
            // calls.
            notificationListeners.remove(listener);
            if (notificationListeners.size() == 0) {
                notificationCache.remove(notifications[i]);
            }
        }
    }

    /**
     * Listeners run in registration order while this object's lock is held, over a copy of the
     * list, so a listener may monitor or unmonitor from its callback. Names with no listeners are
     * ignored.
     */
    public synchronized void notify(String notification, Object body)
    {
        List<NotificationListener> notificationListeners = notificationCache
            .get(notification);
        if (notificationListeners == null) {
            return;
        }
        for (NotificationListener notificationListener : new ArrayList<>(notificationListeners)) {
            notificationListener.onNotification(notification, body);
        }
    }
}
