/*
 * Declares subscribing a listener to the given notification names and unsubscribing it from them.
 */
package org.gardavan.morten.mortise;

public interface NotificationMortise {
	void monitorNotifications(String[] names, NotificationListener listener);

	void unMonitorNotifications(String[] names, NotificationListener listener);
}
