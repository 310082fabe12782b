// Stand-in for the maker's timerx library: runs TimerJobs on a pool of daemon threads.
package org.gardavan.timerx.scheduler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SchedulerX
{
    private final Map<String, TimerJob> jobs = new LinkedHashMap<>();

    private final Map<String, ScheduledFuture<?>> futures = new HashMap<>();

    private int threadPoolSize = 2;

    private ScheduledExecutorService executor;

    public void setThreadPoolSize(int threadPoolSize)
    {
        this.threadPoolSize = threadPoolSize;
    }

    public synchronized void start()
    {
        if (executor != null) {
            return;
        }
        executor = Executors.newScheduledThreadPool(threadPoolSize, r -> {
            Thread thread = new Thread(r, "SchedulerX");
            thread.setDaemon(true);
            return thread;
        });
        for (TimerJob job : jobs.values()) {
            schedule(job);
        }
    }

    /** Cancels and drops all jobs and ends the threads; start() may be called again. */
    public synchronized void stop()
    {
        if (executor == null) {
            return;
        }
        executor.shutdownNow();
        executor = null;
        jobs.clear();
        futures.clear();
    }

    public synchronized boolean addJob(TimerJob job)
    {
        if (jobs.containsKey(job.name)) {
            return false;
        }
        jobs.put(job.name, job);
        if (executor != null) {
            schedule(job);
        }
        return true;
    }

    public synchronized TimerJob removeJob(String name)
    {
        ScheduledFuture<?> future = futures.remove(name);
        if (future != null) {
            future.cancel(false);
        }
        return jobs.remove(name);
    }

    private void schedule(TimerJob job)
    {
        Runnable task = () -> run(job);
        futures.put(job.name, job.periodMills == null
                ? executor.schedule(task, 0, TimeUnit.MILLISECONDS)
                : executor.scheduleAtFixedRate(task, 0, job.periodMills, TimeUnit.MILLISECONDS));
    }

    private void run(TimerJob job)
    {
        if (job.periodMills == null) {
            // a one-shot job leaves before it runs, so it can be added again meanwhile
            synchronized (this) {
                if (jobs.get(job.name) == job) {
                    jobs.remove(job.name);
                    futures.remove(job.name);
                }
            }
        }
        try {
            job.runnable.run();
        }
        catch (RuntimeException e) {
            // keeps a periodic job going
            e.printStackTrace();
        }
    }
}
