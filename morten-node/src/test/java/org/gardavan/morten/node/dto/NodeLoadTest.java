/*
 * Checks that NodeLoad keeps all six load figures through both its byte form and its JSON form,
 * and that MortenLoad reports plausible figures for the running machine.
 */
package org.gardavan.morten.node.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.gardavan.morten.node.util.MortenLoad;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeLoadTest {

    @Test
    void bytesAndJsonKeepEveryFigure() {
        NodeLoad load = new NodeLoad();
        load.setCpuUsage(0.25);
        load.setMemUsage(0.5);
        // 1L << 40 lies above the int range, so the byte and JSON forms must carry storage as a
        // long.
        load.setStorageAvailable(1L << 40);
        load.setLoadAverage1(1.5);
        load.setLoadAverage5(2.5);
        load.setLoadAverage15(3.5);

        byte[] bytes = NodeLoad.toBytes(load);
        // 48 bytes equals six figures of eight bytes each.
        assertEquals(48, bytes.length);
        // Both decoded copies, one from bytes and one from JSON, run through the same six checks.
        for (NodeLoad back : new NodeLoad[]{NodeLoad.fromBytes(bytes), NodeLoad.fromJson(NodeLoad.toJson(load))}) {
            assertEquals(0.25, back.getCpuUsage());
            assertEquals(0.5, back.getMemUsage());
            assertEquals(1L << 40, back.getStorageAvailable());
            assertEquals(1.5, back.getLoadAverage1());
            assertEquals(2.5, back.getLoadAverage5());
            assertEquals(3.5, back.getLoadAverage15());
        }
    }

    @Test
    void mortenLoadReportsThisMachine(@TempDir Path dir) {
        NodeLoad load = MortenLoad.convert2(new MortenLoad(dir.toString()).getLoad());
        // Memory usage must be strictly positive because a running machine uses some memory; CPU
        // usage may be 0.
        assertTrue(load.getMemUsage() > 0 && load.getMemUsage() <= 1, "mem " + load.getMemUsage());
        assertTrue(load.getCpuUsage() >= 0 && load.getCpuUsage() <= 1, "cpu " + load.getCpuUsage());
        assertTrue(load.getLoadAverage1() >= 0, "load " + load.getLoadAverage1());
    }
}
