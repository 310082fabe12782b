/*
 * Declares starting and stopping a component and reading its current run state.
 */
package org.gardavan.morten.mortise;

public interface ControlMortise {
	void start();

	void stop();

	MortenState getControlState();
}
