/*
 * Declares adding and removing listeners that receive container events.
 */
package org.gardavan.morten.mortise;

public interface MortenEventMortise {

	public void registEventListener(MortenEventListener listener);

	public void unregistEventListener(MortenEventListener listener);
}
