/*
 * Exercises the shared GWBatchDelObjTaskManager. A queue created from it takes one throwing task
 * and then 20 recording tasks, and the test waits on a latch for all 20. It checks that every one
 * ran on a thread named GWBatchDelThread-worker-*. It then removes the queue and checks that a
 * task added afterwards does not run within 300 ms.
 */
package cn.synoza.oos.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class GWBatchDelObjTaskManagerTest {

    /** A request's delete tasks, one of them failing, run on the pool's workers; the queue then goes. */
    @Test
    public void deleteTasksOfAQueueRunOnTheWorkerPool() throws Exception {
        GWBatchDelObjTaskManager manager = GWBatchDelObjTaskManager.getInstance();
        GWBatchDelObjTaskManager.TaskQueue queue = manager.createTaskQueue();
        int n = 20;
        CountDownLatch done = new CountDownLatch(n);
        Set<Integer> deleted = ConcurrentHashMap.newKeySet();
        Set<String> threads = ConcurrentHashMap.newKeySet();
        // The failing task goes first, so the 20 after it show that one thrown exception does not
        // stop the queue.
        queue.addTask(() -> {
            throw new IllegalStateException("a delete that fails");
        });
        for (int i = 0; i < n; i++) {
            // The loop index is copied so each lambda records its own key.
            int key = i;
            queue.addTask(() -> {
                deleted.add(key);
                threads.add(Thread.currentThread().getName());
                done.countDown();
            });
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        manager.removeTaskQueue(queue);
        assertEquals(n, deleted.size());
        for (String thread : threads) {
            assertTrue(thread, thread.startsWith("GWBatchDelThread-worker-"));
        }

        // once the queue is removed, a task added to it is dropped
        AtomicBoolean late = new AtomicBoolean();
        queue.addTask(() -> late.set(true));
        // This gives a worker time to run the late task if the removed queue still accepted it.
        Thread.sleep(300);
        assertFalse(late.get());
    }
}
