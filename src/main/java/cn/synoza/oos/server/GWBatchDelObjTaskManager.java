/*
 * Runs batch-delete work for many requests on a shared pool of daemon worker threads, owned by one
 * lazily created singleton. A request thread calls createTaskQueue, adds tasks with addTask, then
 * calls removeTaskQueue. Meanwhile each worker takes a TaskQueue from REQUEST_QUEUE, waits for one
 * task from it, puts the queue back at the tail and runs the task, so the tasks of concurrent
 * requests are served in rotation. Counters of in-flight tasks, slow requests and slow tasks are
 * logged every minute, and a shutdown hook stops the workers.
 */
package cn.synoza.oos.server;

import cn.synoza.common.conf.OOSConfig;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.ThreadContext;

public class GWBatchDelObjTaskManager {
    private static final Log log = LogFactory.getLog(GWBatchDelObjTaskManager.class);

    /**
     * Holds the TaskQueues that are available to workers. A queue currently held by a worker is
     * absent from it, so its size can be lower than the number of active requests.
     */
    private final BlockingQueue<TaskQueue> REQUEST_QUEUE = new LinkedBlockingQueue<>();

    private final AtomicBoolean isRunning = new AtomicBoolean(true);

    /**
     * Read once when the singleton is built. A value of zero or less makes
     * Executors.newFixedThreadPool throw IllegalArgumentException, so that construction fails.
     */
    private final int workerCount = OOSConfig.getMultipleDeleteThreadCount();

    private final AtomicInteger PROCESSING_TASK_COUNT = new AtomicInteger();

    private final AtomicInteger SLOW_REQUEST_COUNT = new AtomicInteger();

    private final AtomicInteger SLOW_TASK_COUNT = new AtomicInteger();

    private static final int MAX_WAIT_SHUTDOWN_TIME_IN_SECONDS = 3;

    private static final long SLOW_REQUEST_THRESHOLD_IN_NANO = TimeUnit.SECONDS.toNanos(10);

    public TaskQueue createTaskQueue() {
        // The request ID comes from the calling thread's log4j ThreadContext and is null if the
        // caller never set it. It is used only to label slow-task log lines.
        TaskQueue queue = new TaskQueue(ThreadContext.get("Request_ID"), this);
        REQUEST_QUEUE.add(queue);
        return queue;
    }

    /**
     * The producer calls this after its last addTask. It stops further tasks from being accepted
     * and removes the queue from REQUEST_QUEUE; a worker holding the queue at that moment keeps
     * draining it until takeTask returns null.
     */
    public void removeTaskQueue(TaskQueue taskQueue) {
        taskQueue.produceFinish();
        long totalCost = System.nanoTime() - taskQueue.startTime;
        // The cost is measured from queue creation. For example, a request created at t=0 and
        // finished at t=12 s logs 12000 ms and counts as slow against the 10 s threshold.
        if (totalCost > SLOW_REQUEST_THRESHOLD_IN_NANO) {
            log.warn("TaskQueue process slow, cost : " + TimeUnit.MILLISECONDS.convert(totalCost, TimeUnit.NANOSECONDS) + " ms");
            SLOW_REQUEST_COUNT.incrementAndGet();
        }
        REQUEST_QUEUE.remove(taskQueue);
    }

    private TaskQueue takeTaskQueue() throws InterruptedException {
        return REQUEST_QUEUE.take();
    }

    private void putBackTaskQueue(TaskQueue taskQueue) {
        REQUEST_QUEUE.add(taskQueue);
    }

    static class TaskQueue {
        private final GWBatchDelObjTaskManager manager;
        private final String name;
        private final BlockingQueue<Task> TASK_QUEUE = new LinkedBlockingQueue<>();
        protected volatile boolean isProducing;
        private final long startTime;
        private static final long SLOW_TASK_THRESHOLD_IN_NANO = TimeUnit.SECONDS.toNanos(3);

        private TaskQueue(String requestId, GWBatchDelObjTaskManager manager) {
            this.name = requestId;
            this.manager = manager;
            this.isProducing = true;
            this.startTime = System.nanoTime();
        }

        public void addTask(Task task) {
            // Tasks offered after produceFinish are dropped silently and are not counted. The
            // unbounded LinkedBlockingQueue accepts every other offer, and each accepted task
            // raises PROCESSING_TASK_COUNT until doTask lowers it.
            if (isProducing && TASK_QUEUE.offer(task)) {
                manager.PROCESSING_TASK_COUNT.incrementAndGet();
            }
        }

        // Returns null once production has finished and the queue is drained.
        private Task takeTask() throws InterruptedException {
            Task task = null;
            // While production continues, this polls in 50 ms slices. A worker holding a request
            // that is still producing but has no tasks stays on that request rather than serving
            // other requests.
            while (isProducing || !TASK_QUEUE.isEmpty()) {
                task = TASK_QUEUE.poll(50, TimeUnit.MILLISECONDS);
                if (Objects.nonNull(task)) {
                    break;
                }
            }
            return task;
        }

        public void produceFinish() {
            this.isProducing = false;
        }
    }

    @FunctionalInterface
    interface Task {
        void task();

        /**
         * Runs the task and times it. Any Throwable is logged and swallowed, and the finally block
         * always decrements the in-flight count, so a failed task still counts as finished.
         */
        default void doTask(TaskQueue queue) {
            long startTime = System.nanoTime();
            try {
                this.task();
            } catch (Throwable e) {
                log.error("Task.doTask error!", e);
            } finally {
                long cost = System.nanoTime() - startTime;
                // The singleton is the same object as queue.manager, because the private
                // constructor is called only from SingletonHolder.
                GWBatchDelObjTaskManager manager = GWBatchDelObjTaskManager.getInstance();
                manager.PROCESSING_TASK_COUNT.decrementAndGet();
                if (cost > TaskQueue.SLOW_TASK_THRESHOLD_IN_NANO) {
                    log.warn("TaskQueue[" + queue.name + "] Task process slow, cost : " + TimeUnit.MILLISECONDS.convert(cost, TimeUnit.NANOSECONDS) + " ms");
                    manager.SLOW_TASK_COUNT.incrementAndGet();
                }
            }
        }
    }

    public static GWBatchDelObjTaskManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private GWBatchDelObjTaskManager() {
        ExecutorService deleteWorkerPool = Executors.newFixedThreadPool(workerCount, new ThreadFactory() {
            private final AtomicInteger workerNum = new AtomicInteger();
            @Override
            public Thread newThread(Runnable r) {
                Thread worker = new Thread(r, "GWBatchDelThread-worker-" + workerNum.getAndIncrement());
                worker.setDaemon(true);
                return worker;
            }
        });
        for (int i = 0; i < workerCount; i++) {
            deleteWorkerPool.submit(() -> {
                while (isRunning.get()) {
                    TaskQueue taskQueue = null;
                    Task task = null;
                    try {
                        // This blocks until some request is available. A null task means the queue
                        // is finished and drained; the queue is then not put back, so it leaves
                        // the rotation.
                        taskQueue = takeTaskQueue();
                        task = taskQueue.takeTask();
                        if (Objects.nonNull(task)) {
                            // Re-queue before running so other workers can serve the same request.
                            putBackTaskQueue(taskQueue);
                            task.doTask(taskQueue);
                        }
                    } catch (InterruptedException ignored) {
                    } catch (Throwable t) {
                        // Catching Throwable keeps the worker alive. Interrupts are ignored as
                        // well, and the loop then re-checks isRunning, which is how workers exit
                        // during shutdown.
                        log.error("GWBatchDelObjTaskManager worker thread error!", t);
                    }
                }
            });
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                isRunning.set(false);
                deleteWorkerPool.shutdown();
                log.info("GWBatchDelObjsWorkerPool shutting down...");
                int cost = 0;
                // awaitTermination is called before cost is checked. The waits are 1 s each while
                // cost goes 1, 2, 3, then one more 1 s wait follows, about 4 s at most, before the
                // final 100 ms check.
                while (!deleteWorkerPool.awaitTermination(1, TimeUnit.SECONDS) &&
                        cost < MAX_WAIT_SHUTDOWN_TIME_IN_SECONDS) {
                    log.info("GWBatchDelObjsWorkerPool shutting down cost : " + (++cost) + "s");
                }
                if (!deleteWorkerPool.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                    // Interrupts workers still blocked in take or poll. They then see isRunning
                    // set to false and leave their loops.
                    deleteWorkerPool.shutdownNow();
                }
                log.info("force shutdown GWBatchDelObjsWorkerPool.");
            } catch (Throwable t) {
                log.error("GWBatchDelObjTaskManager.GWBatchDelObjTaskManager error!", t);
            }
        }));

        Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName("GWBatchDelManager-monitor");
                t.setDaemon(true);
                return t;
            }
        }).scheduleAtFixedRate(() -> {
            String formatInfo = String.format("worker count : %d ," +
                            "request count : %d ," +
                            "processing task count : %d ," +
                            "slow request count(>%ds) : %d ," +
                            "slow task count(>%ds) : %d",
                    workerCount, REQUEST_QUEUE.size(), PROCESSING_TASK_COUNT.get(),
                    TimeUnit.NANOSECONDS.toSeconds(SLOW_REQUEST_THRESHOLD_IN_NANO), SLOW_REQUEST_COUNT.get(),
                    TimeUnit.NANOSECONDS.toSeconds(TaskQueue.SLOW_TASK_THRESHOLD_IN_NANO), SLOW_TASK_COUNT.get());
            log.info(formatInfo);
        }, 1, 1, TimeUnit.MINUTES);
    }

    private static class SingletonHolder {
        private static final GWBatchDelObjTaskManager INSTANCE = new GWBatchDelObjTaskManager();
    }

    /**
     * Groups per-request completion counters with a lock and its condition. finishCondition may
     * only be awaited or signalled while waitFinishLock is held. taskCount is a plain int, unlike
     * the atomic counters beside it.
     */
    static class TaskStatistic {
        public final TaskQueue taskQueue;
        public AtomicInteger completeTaskCount = new AtomicInteger();
        public AtomicInteger successCount = new AtomicInteger();
        public AtomicBoolean hasError = new AtomicBoolean(false);
        public int taskCount = 0;
        public final ReentrantLock waitFinishLock = new ReentrantLock();
        public final Condition finishCondition = waitFinishLock.newCondition();
        public TaskStatistic(TaskQueue taskQueue) {
            this.taskQueue = taskQueue;
        }
    }
}
