/*
 * Holds the pool's idle-tracking state: the job deque, limits fixed at construction and a flag for
 * a cleanup pass, which asks pruneAndGetAllocationCount whether each job is still in use.
 */
package app.job;

import java.lang.ref.Reference;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Pool of jobs; SplashTaskRunnable's cleanup branch evicts the ones idle too long or too many.
 */
public final class JobQueue {
    /**
     * No core threads and a SynchronousQueue: a task with no idle thread to take it starts a new
     * thread, and idle threads end after 60 seconds.
     */
    public static final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    public final ArrayDeque<Job> jobs = new ArrayDeque<>();
    public final long keepAliveNanos;
    public final int maxIdleJobs;
    public boolean cleanupRunning;

    public JobQueue(int maxIdleJobs, long keepAliveNanos) {
        this.maxIdleJobs = maxIdleJobs;
        this.keepAliveNanos = keepAliveNanos;
    }

    /**
     * Drops the job's allocations whose holder is gone and returns how many are left; 0 means idle.
     * A job that loses its last allocation this way counts as idle from now.
     */
    public int pruneAndGetAllocationCount(Job job, long now) {
        for (Iterator<Reference<?>> it = job.allocations.iterator(); it.hasNext(); ) {
            if (it.next().get() == null) {
                it.remove();
                // Only the removal that empties the list sets the time: with two cleared
                // references the stamp comes from the second, and a job that was already empty
                // keeps its old stamp.
                if (job.allocations.isEmpty()) {
                    job.idleAtNanos = now;
                }
            }
        }
        return job.allocations.size();
    }
}
