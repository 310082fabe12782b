/*
 * Declares the callback that receives a notification's name and its attached user data.
 */
package org.gardavan.morten.mortise;

public interface NotificationListener {
	void onNotification(String name, Object userData);
}
