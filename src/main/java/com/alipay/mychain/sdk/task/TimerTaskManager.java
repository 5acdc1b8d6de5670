package com.alipay.mychain.sdk.task;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs tasks on daemon timer threads: a ONCE task once after its interval, an ALWAYS task every
 * interval until it is unregistered. A task that throws is logged and, if ALWAYS, runs again.
 * Call start before registering tasks.
 */
public class TimerTaskManager {

    private final Map<Long, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong(1);
    private volatile ScheduledExecutorService executor;

    public void start() {
        // The pool has one thread per processor. Daemon threads do not keep the JVM alive.
        executor = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors(),
                new ThreadFactoryBuilder().setNameFormat("chain-timer-%d").setDaemon(true).build());
    }

    public void stop() {
        // This interrupts running tasks and drops all ids. Registering again needs a new start.
        executor.shutdownNow();
        tasks.clear();
    }

    /**
     * @return the id that unRegisterTask takes
     */
    public Long registerTask(final AbstractTask task) {
        // Ids start at 1 and are never reused, even across stop and start.
        final Long taskId = sequence.getAndIncrement();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Catching everything matters for ALWAYS tasks, because scheduleWithFixedDelay
                // stops repeating after a run throws.
                try {
                    task.run();
                } catch (Throwable e) {
                    task.logger.error("timer task {} failed", taskId, e);
                }
                if (task.getType() == TaskType.ONCE) {
                    // A ONCE task removes its own id after running, so the map does not keep
                    // finished tasks.
                    tasks.remove(taskId);
                }
            }
        };
        if (task.getType() == TaskType.ONCE) {
            tasks.put(taskId, executor.schedule(runnable, task.getInterval(), TimeUnit.MILLISECONDS));
        } else {
            // With a fixed delay the next run starts an interval after the previous one ends, so
            // runs of one task never overlap.
            tasks.put(taskId, executor.scheduleWithFixedDelay(runnable, task.getInterval(), task.getInterval(),
                    TimeUnit.MILLISECONDS));
        }
        return taskId;
    }

    /**
     * Stops the task from running again; a run under way finishes.
     */
    public void unRegisterTask(Long taskId) {
        ScheduledFuture<?> future = tasks.remove(taskId);
        if (future != null) {
            // Passing false means a run already under way is not interrupted.
            future.cancel(false);
        }
    }
}
