/*
 * Holds a flow's id, its last control state and a sticky exception flag.
 */
package org.gardavan.morten.node.flow;

import java.io.Serializable;

import org.apache.commons.lang3.Validate;
import org.gardavan.morten.mortise.MortenState;

public class MortenFlowStateSnapshot implements Serializable {
	protected String id;
	protected MortenState mortenState;
	/**
	 * Nothing in this class resets the flag, so once a failure sets it, it stays set until a
	 * caller clears it.
	 */
	protected boolean hasException = false;

	/**
	 * Rejects a null or empty id. The state starts as null.
	 */
	public MortenFlowStateSnapshot(String id) {
		super();
		Validate.notEmpty(id, "id is empty!");
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public MortenState getMortenState() {
		return mortenState;
	}

	public void setMortenState(MortenState mortenState) {
		this.mortenState = mortenState;
	}

	public boolean isHasException() {
		return hasException;
	}

	public void setHasException(boolean hasException) {
		this.hasException = hasException;
	}

}
