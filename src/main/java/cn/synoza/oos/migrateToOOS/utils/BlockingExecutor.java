package cn.synoza.oos.migrateToOOS.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * customized ThreadPoolExecutor which blocks the submitting thread when the queue is full.
 *
 * when the queueSize is 0, the BlockingQueue is SynchronousQueue.
 *
 */
public class BlockingExecutor extends ThreadPoolExecutor {
    /**
     * @param coreSize
     *            default thread pool size
     * @param maxSize
     *            max thread pool size
     * @param queueSize
     *            task queue size
     * @param aliveTime
     *            keep alive time for idle threads in milliseconds
     * @param prefix
     *            name prefix of the pool threads
     */
    public BlockingExecutor(int coreSize, int maxSize, int queueSize, long aliveTime, String prefix) {
        // With queueSize 0 tasks are handed straight to threads. Once maxSize threads are busy,
        // BlockingPolicy makes the submitter wait.
        super(coreSize, maxSize, aliveTime, TimeUnit.MILLISECONDS,
                queueSize == 0 ? new SynchronousQueue<Runnable>() : new LinkedBlockingQueue<Runnable>(
                        queueSize), new CustomThreadFactory(prefix), new BlockingPolicy());
    }

    private static class CustomThreadFactory implements ThreadFactory {
        private AtomicInteger poolNumber = new AtomicInteger(1);
        private String prefix;

        public CustomThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, prefix + "_" + (poolNumber.getAndIncrement()));
            // Daemon threads do not keep the JVM alive after the main threads exit.
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }

    private static class BlockingPolicy implements RejectedExecutionHandler {
        /**
         * Instead of throwing, this retries a one-second offer until the task is queued. If the
         * pool shuts down first, the task is dropped without error.
         */
        public void rejectedExecution(Runnable r, ThreadPoolExecutor exec) {
            BlockingQueue<Runnable> q = exec.getQueue();
            for (;;) {
                try {
                    if (exec.isShutdown()) {
                        break;
                    }
                    // With a SynchronousQueue this succeeds only while a worker is waiting to take
                    // a task.
                    if (q.offer(r, 1, TimeUnit.SECONDS)) {
                        break;
                    }
                } catch (InterruptedException e) {
                    // keep retrying until queued or shut down
                }
            }
        }
    }
}
