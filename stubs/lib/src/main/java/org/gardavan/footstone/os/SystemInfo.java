// Stand-in for the maker's footstone library: CPU, memory and load figures of this machine.
package org.gardavan.footstone.os;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.management.OperatingSystemMXBean;

public class SystemInfo
{
    private final OperatingSystemMXBean os =
            (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    /** The node's storage path; none of the figures depends on it. */
    private String location;

    public void setLocation(String path)
    {
        this.location = path;
    }

    /** System CPU load, 0..1 (0 while the JDK has no figure yet). */
    public double getCpuPerc()
    {
        return Math.max(0, os.getCpuLoad());
    }

    /** Used share of physical memory, 0..1. */
    public double getMemUsage()
    {
        return 1 - (double) os.getFreeMemorySize() / os.getTotalMemorySize();
    }

    /** The 1, 5 and 15 minute load averages. */
    public double[] getLoadAverage()
    {
        try {
            String[] f = Files.readString(Path.of("/proc/loadavg")).trim().split("\\s+");
            return new double[] {Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2])};
        }
        catch (IOException e) {
            double load = os.getSystemLoadAverage();
            return new double[] {load, load, load};
        }
    }
}
