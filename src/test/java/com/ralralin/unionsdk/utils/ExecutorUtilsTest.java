/*
 * Tests single-thread executors built by ExecutorUtils. block keeps the worker busy so submissions
 * stay queued, letting the tests show that a full queue rejects further tasks with
 * RejectedExecutionException and that the priority pool runs queued tasks in ascending priority
 * value.
 */
package com.ralralin.unionsdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ExecutorUtilsTest {

    @Test(timeout = 10000)
    public void waitingHeartbeatRunsFirstAndQueueIsBounded() throws Exception {
        PriorityThreadPoolExecutor pool = ExecutorUtils.getPriorityThreadPoolExecutor(1, "prio", 3);
        final List<Long> order = new ArrayList<Long>();
        try {
            CountDownLatch release = block(pool);
            List<Future<Long>> futures = new ArrayList<Future<Long>>();
            // Priorities go in as 1, 2, 0 and must run as 0, 1, 2: lowest value first, not
            // submission order.
            for (long priority : new long[]{1, 2, 0}) {
                futures.add(pool.submit(record(order, priority), priority));
            }
            try {
                // With the worker busy and three tasks queued, this fourth submission must be
                // rejected.
                pool.submit(record(order, 3), 3);
                fail("queue bound not held");
            } catch (RejectedExecutionException expected) {
            }
            release.countDown();
            // Waiting on every future also makes the worker's writes to order visible here before
            // it is compared.
            for (Future<Long> future : futures) {
                future.get(5, TimeUnit.SECONDS);
            }
            assertEquals(Arrays.asList(0L, 1L, 2L), order);
        } finally {
            // shutdownNow interrupts the blocking task if a check failed before release was
            // counted down.
            pool.shutdownNow();
        }
    }

    @Test(timeout = 10000)
    public void listeningPoolQueueIsBounded() throws Exception {
        // The busy worker plus one queued task fill this pool, so the second submit must be
        // rejected.
        ExecutorService pool = ExecutorUtils.getListeningExecutorService(1, "listening", 1);
        try {
            block(pool);
            pool.submit(new Runnable() {
                @Override
                public void run() {
                }
            });
            try {
                pool.submit(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                fail("queue bound not held");
            } catch (RejectedExecutionException expected) {
            }
        } finally {
            pool.shutdownNow();
        }
    }

    private static CountDownLatch block(ExecutorService pool) throws InterruptedException {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        pool.execute(new Runnable() {
            @Override
            public void run() {
                started.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        });
        // Once the task has started it has left the queue, so it takes no slot from the bound
        // checks; the 5 second limits keep a failed test from hanging.
        started.await(5, TimeUnit.SECONDS);
        return release;
    }

    private static Callable<Long> record(final List<Long> order, final long priority) {
        return new Callable<Long>() {
            @Override
            public Long call() {
                order.add(priority);
                return priority;
            }
        };
    }
}
