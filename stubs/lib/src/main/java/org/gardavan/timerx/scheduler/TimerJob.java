// Stand-in for the maker's timerx library: a named job for SchedulerX, periodic or run once.
package org.gardavan.timerx.scheduler;

public class TimerJob
{
    final String name;

    /** Period in milliseconds; null runs the job once. */
    final Long periodMills;

    final Runnable runnable;

    public TimerJob(String name, Long periodMills, Runnable runnable)
    {
        this.name = name;
        this.periodMills = periodMills;
        this.runnable = runnable;
    }

    public String getName()
    {
        return name;
    }
}
