/*
 * Runs submitted callables on a pool whose work queue orders waiting tasks by a priority number
 * and then by submission order, and caps how many may wait. submit wraps each callable in a
 * PriorityTask stamped with the next sequence value and hands it to execute. The pool then offers
 * the task to BoundedPriorityQueue, whose comparator reads both stamps. When the queue refuses,
 * the pool adds a worker up to maximumPoolSize, and past that the abort policy rejects the task.
 */
package com.ralralin.unionsdk.utils;

import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A thread pool whose waiting tasks run by priority: a lower number runs first, and tasks of equal
 * priority run in the order submitted. At most maxPendingTasks tasks wait; a submit beyond that is
 * rejected with RejectedExecutionException.
 */
public class PriorityThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * Shared counter that gives each submitted task a distinct, rising tie-break number: 0, 1, 2
     * and so on.
     */
    private final AtomicLong sequence = new AtomicLong();

    public PriorityThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                      ThreadFactory threadFactory, int maxPendingTasks) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new BoundedPriorityQueue(maxPendingTasks),
                threadFactory, new AbortPolicy());
    }

    public <T> Future<T> submit(Callable<T> task, long priority) {
        PriorityTask<T> futureTask = new PriorityTask<T>(task, priority, sequence.getAndIncrement());
        execute(futureTask);
        return futureTask;
    }

    private static class PriorityTask<T> extends FutureTask<T> {
        private final long priority;
        private final long sequence;

        PriorityTask(Callable<T> callable, long priority, long sequence) {
            super(callable);
            this.priority = priority;
            this.sequence = sequence;
        }
    }

    private static class BoundedPriorityQueue extends PriorityBlockingQueue<Runnable> {
        private final int capacity;

        BoundedPriorityQueue(int capacity) {
            // The 11 is only the starting array size; the bound is capacity. Example: priority 1
            // with sequence 9 runs before priority 5 with sequence 0, and of two priority-5 tasks
            // the one with sequence 0 runs before the one with 3. Both arguments are cast to
            // PriorityTask.
            super(11, new Comparator<Runnable>() {
                @Override
                public int compare(Runnable a, Runnable b) {
                    PriorityTask<?> x = (PriorityTask<?>) a;
                    PriorityTask<?> y = (PriorityTask<?>) b;
                    int c = Long.compare(x.priority, y.priority);
                    return c != 0 ? c : Long.compare(x.sequence, y.sequence);
                }
            });
            this.capacity = capacity;
        }

        @Override
        public synchronized boolean offer(Runnable task) {
            return size() < capacity && super.offer(task);
        }

        @Override
        public int remainingCapacity() {
            // Clamped at zero so the reported room is never negative.
            return Math.max(0, capacity - size());
        }
    }
}
