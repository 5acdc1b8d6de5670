/*
 * Static factories for thread pools whose threads are named from a caller-given rule. The
 * overloads that take a name build a Guava ThreadFactory and pass it to the overload that takes a
 * factory. The plain and priority pools have a fixed size and a bounded queue; once the queue is
 * full, the plain pool's AbortPolicy rejects new tasks.
 */
package com.ralralin.unionsdk.utils;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorUtils {


    public static ThreadFactory getNamedThreadFactory(String nameRule) {

        // Threads made by this overload are non-daemon, so running pools built on it keep the JVM
        // alive.
        return getNamedThreadFactory(nameRule, false);
    }

    public static ThreadFactory getNamedThreadFactory(String nameRule, boolean isDaemon) {
        ThreadFactoryBuilder builder = new ThreadFactoryBuilder();
        // Threads are numbered from 0 in creation order, e.g. rule "Worker" gives
        // "Worker-thread-0", then "Worker-thread-1".
        builder.setDaemon(isDaemon).setNameFormat(nameRule + "-thread-%d");

        return builder.build();
    }

    public static ScheduledExecutorService getScheduledExecutorService(String nameRule) {
        return getScheduledExecutorService(nameRule, 1);
    }

    public static ScheduledExecutorService getScheduledExecutorService(String nameRule, int corePoolSize) {
        ThreadFactory threadFactory = getNamedThreadFactory(nameRule);

        return getScheduledExecutorService(corePoolSize, threadFactory);
    }

    public static ScheduledExecutorService getScheduledExecutorService(int corePoolSize, ThreadFactory threadFactory) {

        // The scheduled pool's queue is unbounded, so AbortPolicy rejects tasks only after the
        // pool is shut down.
        return new ScheduledThreadPoolExecutor(corePoolSize, threadFactory, new ThreadPoolExecutor.AbortPolicy());
    }

    public static ListeningExecutorService getListeningExecutorService(String nameRule, int maxPendingTasks) {
        return getListeningExecutorService(DEFAULT_THREADS, nameRule, maxPendingTasks);
    }

    public static ListeningExecutorService getListeningExecutorService(int nThreads, String nameRule, int maxPendingTasks) {
        ThreadFactory threadFactory = getNamedThreadFactory(nameRule);

        return getListeningExecutorService(nThreads, threadFactory, maxPendingTasks);
    }


    public static ListeningExecutorService getListeningExecutorService(int nThreads, ThreadFactory threadFactory, int maxPendingTasks) {
        // Core and max sizes are equal and keep-alive is 0, so the thread count stays fixed. After
        // maxPendingTasks tasks are queued, submit throws RejectedExecutionException, and a
        // capacity of zero or less makes the queue constructor throw IllegalArgumentException.
        ExecutorService es = new ThreadPoolExecutor(nThreads, nThreads,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(maxPendingTasks), threadFactory, new ThreadPoolExecutor.AbortPolicy());

        return getListeningExecutorService(es);
    }

    public static ListeningExecutorService getListeningExecutorService(ExecutorService executorService) {
        // The Guava decorator makes submit() return ListenableFuture while the wrapped pool still
        // runs the tasks.
        return MoreExecutors.listeningDecorator(executorService);
    }


    public static int getDefaultThreads() {
        return DEFAULT_THREADS;
    }

    /**
     * Twice the processor count, at least 1; e.g. 4 processors give 8 threads.
     */
    private static final int DEFAULT_THREADS = Math.max(1, Runtime.getRuntime().availableProcessors() * 2);

    public static PriorityThreadPoolExecutor getPriorityThreadPoolExecutor(int corePoolSize, String nameRule, int maxPendingTasks) {

        // Uses a non-daemon named factory and a fixed size equal to corePoolSize; maxPendingTasks
        // goes to the priority executor unchanged.
        return new PriorityThreadPoolExecutor(corePoolSize, corePoolSize,
                0L, TimeUnit.MILLISECONDS,
                getNamedThreadFactory(nameRule),maxPendingTasks);
    }


}
