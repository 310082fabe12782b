/*
 * The two run states a component can report.
 */
package org.gardavan.morten.mortise;

public enum MortenState {
	STARTED, STOPPED;
	private MortenState() {
	}
}
