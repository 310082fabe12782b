/*
 * The test checks that a snapshot counts time only while STARTED, summed over several start and
 * stop cycles. It also checks that duplicate gives a copy with its own measures.
 */
package org.gardavan.morten.mortise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ComponentStateSnapshotTest {

    @Test
    void durationAddsUpAcrossRunsAndDuplicateIsIndependent() throws Exception {
        ComponentStateSnapshot snapshot = new ComponentStateSnapshot("c1");
        assertEquals(MortenState.STOPPED, snapshot.getMortenState());
        for (int i = 0; i < 2; i++) {
            snapshot.setMortenState(MortenState.STARTED);
            Thread.sleep(60);
            snapshot.setMortenState(MortenState.STOPPED);
            Thread.sleep(100);
        }
        // Two started periods of 60 ms give at least 120. The stopped gaps add 200 ms more, so a
        // result under 300 shows that stopped time is not counted; counting it would give about
        // 320.
        assertTrue(snapshot.getDuration() >= 120 && snapshot.getDuration() < 300, "duration " + snapshot.getDuration());

        snapshot.getMeasures().addMeasure("count", 2);
        // addMeasure adds to the existing value. The copy goes from 2 to 5 and the original keeps
        // 2, and "other" set on the copy never shows up in the original.
        ComponentStateSnapshot copy = snapshot.duplicate();
        copy.getMeasures().addMeasure("count", 3);
        copy.getMeasures().setMeasure("other", 1);
        assertEquals(2L, snapshot.getMeasures().getMeasure("count"));
        assertNull(snapshot.getMeasures().getMeasure("other"));
        assertEquals(5L, copy.getMeasures().getMeasure("count"));
        assertEquals(snapshot.getDuration(), copy.getDuration());
        assertEquals("c1", copy.getId());
    }
}
