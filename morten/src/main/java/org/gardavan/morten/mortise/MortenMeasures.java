/*
 * Keeps named numeric counters in a HashMap; every method except the constructors and getMeasures
 * locks on the instance.
 */
package org.gardavan.morten.mortise;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MortenMeasures implements Serializable {
    public static final String NTF_CLEAR_MEASURES = "ntf.measures.clear";
    protected Map<String, Number> measures = new HashMap<String, Number>();

    public MortenMeasures() {

    }

    public MortenMeasures(MortenMeasures measures) {
        // Copies only the map entries, so later puts on either instance don't reach the other.
        this.measures.putAll(measures.measures);
    }

    public synchronized Number getMeasure(String name) {
        return measures.get(name);
    }

    public synchronized void setMeasure(String name, Number number) {
        measures.put(name, number);
    }

    /**
     * A missing name starts at the increment. An existing value is cut to long and then summed, so
     * a stored 2.5 plus 1 becomes 3, held as a Long.
     */
    public synchronized void addMeasure(String name, long increment) {
        Number num = measures.get(name);
        if (num == null) {
            measures.put(name, increment);
        } else {
            measures.put(name, num.longValue() + increment);
        }
    }

    /**
     * Returns the live map without taking the lock.
     */
    public Map<String, Number> getMeasures() {
        return measures;
    }

    public synchronized void clear() {
        measures.clear();
    }
}
