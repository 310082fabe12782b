/*
 * Declares the callback that receives a notification name and its body.
 */
package org.gardavan.morten.node.service;

public interface NodeNotificationService {

    public void onNotification(String notification, Object body);

}
