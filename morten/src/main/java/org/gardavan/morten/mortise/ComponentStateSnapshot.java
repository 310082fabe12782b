/*
 * Adds setters, measures and copying to component state, and adds up running time across start and
 * stop cycles.
 */
package org.gardavan.morten.mortise;

public class ComponentStateSnapshot extends ComponentState {
	protected long endTiime;
	protected MortenMeasures measures = new MortenMeasures();

	public ComponentStateSnapshot(String id) {
		super(id);
	}

	/**
	 * STARTED records the start time; any other state adds the time since that start to duration,
	 * so a 3 s run and then a 2 s run total 5000 ms.
	 */
	public void setMortenState(MortenState mortenState) {
		if (mortenState == MortenState.STARTED) {
			this.startTime = System.currentTimeMillis();
		}else{
			endTiime = System.currentTimeMillis();
			duration += (endTiime - startTime);
		}
		this.mortenState = mortenState;
	}
	
	public void setExceptions(String exceptions) {
		this.exceptions = exceptions;
	}

	public MortenMeasures getMeasures() {
		return measures;
	}

	public void setMeasures(MortenMeasures measures) {
		this.measures = measures;
	}

	public ComponentStateSnapshot duplicate() {
		ComponentStateSnapshot n = new ComponentStateSnapshot(this.id);
		n.startTime = this.startTime;
		n.endTiime = this.endTiime;
		n.duration = this.duration;
		n.mortenState = this.mortenState;
		n.exceptions = this.exceptions;
		// The measures are copied into a new map, so counters on the duplicate change apart from
		// this one's.
		n.measures = new MortenMeasures(this.measures);
		return n;
	}
}
