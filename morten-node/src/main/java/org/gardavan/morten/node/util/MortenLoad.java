/*
 * Samples CPU and memory usage through SystemInfo, plus load averages when the system is not
 * Windows, and encodes them as UTF-8 JSON bytes. convert2 reverses this by decoding such bytes
 * into a NodeLoad. The storage path given to the constructor sets the location that SystemInfo
 * reports on.
 */
package org.gardavan.morten.node.util;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.Validate;
import org.gardavan.footstone.os.SystemInfo;
import org.gardavan.morten.node.dto.NodeLoad;

public class MortenLoad {

    protected SystemInfo systemInfo;

    public MortenLoad(String storagePath) {
        super();
        // Validate.notEmpty throws NullPointerException for a null path and
        // IllegalArgumentException for an empty one.
        Validate.notEmpty(storagePath, "storagePath is empty!");
        this.systemInfo = new SystemInfo();
        this.systemInfo.setLocation(storagePath);
    }

    public byte[] getLoad() {
        NodeLoad nodeLoad = createNodeLoad();
        String json = NodeLoad.toJson(nodeLoad);
        try {
            // Every Java platform must support UTF-8, so this catch and the null it returns are
            // not reached in practice.
            return json.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    protected NodeLoad createNodeLoad() {
        NodeLoad nodeLoad = new NodeLoad();
        nodeLoad.setCpuUsage(this.systemInfo.getCpuPerc());
        nodeLoad.setMemUsage(this.systemInfo.getMemUsage());
        String system = System.getProperty("os.name");
        // load averages are not available on Windows
        if (!system.startsWith("Windows")) {
            // Indexes 0, 1 and 2 are read as the 1, 5 and 15 minute averages, so the array must
            // hold at least three values; on Windows these fields keep NodeLoad's defaults.
            double[] loadAverages = this.systemInfo.getLoadAverage();
            nodeLoad.setLoadAverage1(loadAverages[0]);
            nodeLoad.setLoadAverage5(loadAverages[1]);
            nodeLoad.setLoadAverage15(loadAverages[2]);
        }
        return nodeLoad;
    }

    public static NodeLoad convert2(byte[] data) {
        try {
            // A null array makes the String constructor throw NullPointerException before any JSON
            // parsing.
            String json = new String(data, "utf-8");
            return NodeLoad.fromJson(json);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
