/*
 * Declares subscribing and unsubscribing a node id to notification names, and sending a
 * notification with a body.
 */
package org.gardavan.morten.node.service;

public interface NodeNotificationMonitorService {

    void monitorNotifications(String nodeId, String[] notifications);

    void unMonitorNotifications(String nodeId, String[] notifications);

    void notify(String notification, Object body);

}
