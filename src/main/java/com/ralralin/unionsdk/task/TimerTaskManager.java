package com.ralralin.unionsdk.task;

import com.ralralin.unionsdk.utils.ExecutorUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs registered tasks on a small pool of daemon threads, so a task that blocks does not hold up
 * the others. An ALWAYS task is scheduled again after each run with its current interval.
 */
public class TimerTaskManager {

    private static final Logger logger = LoggerFactory.getLogger(TimerTaskManager.class);

    private static final int THREADS = 4;

    /**
     * Ids start at 1.
     */
    private final AtomicLong taskIdCount = new AtomicLong(1);

    private final Map<Long, ScheduledFuture<?>> tasks = new ConcurrentHashMap<Long, ScheduledFuture<?>>();

    private ScheduledExecutorService scheduler;

    /**
     * Calling this again keeps the existing scheduler.
     */
    public synchronized void startTimerTask() {
        if (scheduler == null) {
            scheduler = ExecutorUtils.getScheduledExecutorService(THREADS,
                    ExecutorUtils.getNamedThreadFactory("TimerTaskManager", true));
        }
    }

    /**
     * Schedules the task to run after its interval and returns its new id.
     */
    public Long registerTask(AbstractTask task) {
        Long taskId = taskIdCount.getAndIncrement();
        schedule(taskId, task);
        return taskId;
    }

    /**
     * Cancels the task; a null or unknown id is ignored.
     */
    public synchronized void unRegisterTask(Long taskId) {
        if (taskId == null) {
            return;
        }
        // The entry is removed before cancelling, so a run already in progress sees no key in
        // finished and is not scheduled again. cancel(false) lets that run complete.
        ScheduledFuture<?> future = tasks.remove(taskId);
        if (future != null) {
            future.cancel(false);
        }
    }

    public synchronized void shutdown() {
        tasks.clear();
        if (scheduler != null) {
            // Clearing the map first stops finished from rescheduling. shutdownNow interrupts
            // running tasks.
            scheduler.shutdownNow();
        }
    }

    private synchronized void schedule(final Long taskId, final AbstractTask task) {
        if (scheduler == null) {
            throw new IllegalStateException("timer task manager is not started");
        }
        // A negative interval, such as -1, retires the task and drops its entry.
        if (task.getInterval() < 0) {
            tasks.remove(taskId);
            return;
        }
        // schedule and finished are synchronized on this manager. So even a zero-delay run cannot
        // reach finished before its future is put here.
        tasks.put(taskId, scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // Catching everything keeps an ALWAYS task scheduled after a failed run.
                try {
                    task.run();
                } catch (Throwable e) {
                    logger.error("【TimerTaskManager】taskId:{}, task failed", taskId, e);
                }
                finished(taskId, task);
            }
        }, task.getInterval(), TimeUnit.MILLISECONDS));
    }

    private synchronized void finished(Long taskId, AbstractTask task) {
        // The containsKey check keeps a task unregistered during its run from coming back. The
        // isShutdown check avoids the rejection a shut-down scheduler would throw.
        if (task.getType() == TaskType.ALWAYS && tasks.containsKey(taskId) && !scheduler.isShutdown()) {
            schedule(taskId, task);
        } else {
            tasks.remove(taskId);
        }
    }
}
