// Stand-in for the host platform: thread pools on executors, carrying the request context.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadPools {

    private static final Log log = LogFactory.getLog(ThreadPools.class);
    private static final Object LOCK = new Object();
    private static int pending;
    private static final ExecutorService ONCE = Executors.newCachedThreadPool(factory("once"));

    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        ONCE.submit(track(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                log.error("task " + name + " failed", e);
            }
            return null;
        }));
    }

    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return new ThreadPool(Executors.newFixedThreadPool(threads, factory(name)));
    }

    /** Stub-only: blocks until no submitted work is pending or running. */
    public static void awaitIdle() {
        synchronized (LOCK) {
            while (pending > 0) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Counts the work as pending and runs it with a copy of the submitter's request context. */
    static <T> Callable<T> track(Callable<T> task) {
        RequestContext context = RequestContext.get().copy();
        synchronized (LOCK) {
            pending++;
        }
        return () -> {
            RequestContext before = RequestContext.get();
            RequestContext.set(context);
            try {
                return task.call();
            } finally {
                RequestContext.set(before);
                synchronized (LOCK) {
                    pending--;
                    LOCK.notifyAll();
                }
            }
        };
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
