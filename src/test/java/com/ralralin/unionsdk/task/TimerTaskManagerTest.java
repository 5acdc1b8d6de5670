/*
 * Exercises a started TimerTaskManager: a ONCE task runs exactly once even while another task is
 * stuck in its run, an ALWAYS task repeats until its run sets the interval to -1, and
 * unRegisterTask stops later runs and accepts null or unknown ids without throwing. The manager is
 * shut down after each test.
 */
package com.ralralin.unionsdk.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class TimerTaskManagerTest {

    private final TimerTaskManager manager = new TimerTaskManager();

    @After
    public void shutdown() {
        manager.shutdown();
    }

    @Test(timeout = 10000)
    public void onceRunsOnceWhileAnotherTaskBlocks() throws Exception {
        manager.startTimerTask();
        final CountDownLatch release = new CountDownLatch(1);
        // This task blocks for up to 5 seconds, so the counted task below must run while it is
        // still busy.
        manager.registerTask(new AbstractTask(0, TaskType.ONCE) {
            @Override
            public void run() {
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        });
        CountingTask once = new CountingTask(50, TaskType.ONCE, 0);
        manager.registerTask(once);
        assertTrue(once.firstRun.await(2, TimeUnit.SECONDS));
        // The 300 ms pause, six intervals of 50 ms, gives a wrongly repeated ONCE task time to run
        // again before the count is read.
        Thread.sleep(300);
        release.countDown();
        assertEquals(1, once.runs.get());
    }

    @Test(timeout = 10000)
    public void alwaysRepeatsUntilRetired() throws Exception {
        manager.startTimerTask();
        CountingTask task = new CountingTask(20, TaskType.ALWAYS, 3);
        manager.registerTask(task);
        // 400 ms allows about 20 runs at 20 ms, yet the count stops at 3 because the third run set
        // the interval to -1.
        Thread.sleep(400);
        assertEquals(3, task.runs.get());
    }

    @Test(timeout = 10000)
    public void unRegisterStopsTask() throws Exception {
        manager.startTimerTask();
        manager.unRegisterTask(null);
        manager.unRegisterTask(12345L);
        CountingTask task = new CountingTask(20, TaskType.ALWAYS, 0);
        Long taskId = manager.registerTask(task);
        assertTrue(task.firstRun.await(2, TimeUnit.SECONDS));
        manager.unRegisterTask(taskId);
        // The 50 ms lets a run already under way finish before the count is sampled.
        Thread.sleep(50);
        int runs = task.runs.get();
        Thread.sleep(200);
        assertEquals(runs, task.runs.get());
    }

    private static class CountingTask extends AbstractTask {
        final AtomicInteger runs = new AtomicInteger();
        final CountDownLatch firstRun = new CountDownLatch(1);
        private final int retireAfter;

        CountingTask(int interval, TaskType type, int retireAfter) {
            super(interval, type);
            this.retireAfter = retireAfter;
        }

        @Override
        public void run() {
            // Runs are counted from 1, so retireAfter 0 never matches and such a task never
            // retires itself.
            if (runs.incrementAndGet() == retireAfter) {
                setInterval(-1);
            }
            firstRun.countDown();
        }
    }
}
