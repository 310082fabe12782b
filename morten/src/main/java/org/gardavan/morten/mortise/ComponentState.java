/*
 * Holds a component's id, timing and run state as read-only values; there are no setters, so
 * subclasses write the fields directly.
 */
package org.gardavan.morten.mortise;

import java.io.Serializable;

import org.apache.commons.lang3.Validate;

public class ComponentState implements Serializable {
	protected String id;
	protected long startTime;
	protected long duration;
	/**
	 * A new state reads STOPPED until a subclass changes it.
	 */
	protected MortenState mortenState = MortenState.STOPPED;
	protected String exceptions;

	public ComponentState(String id) {
		Validate.notEmpty(id, "id is empty!");
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getDuration() {
		return duration;
	}

	public MortenState getMortenState() {
		return mortenState;
	}

	public String getExceptions() {
		return exceptions;
	}
}
