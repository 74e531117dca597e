/*
 * Wraps a Curator InterProcessMutex so that failures to lock or unlock surface as IOException with
 * the cause kept; lock blocks until acquired.
 */
package cn.synoza.common.dsync;

import java.io.IOException;

import org.apache.curator.framework.recipes.locks.InterProcessMutex;

public class DLock {
    private final InterProcessMutex mutex;

    DLock(InterProcessMutex mutex) {
        this.mutex = mutex;
    }

    public void lock() throws IOException {
        try {
            mutex.acquire();
        } catch (Exception e) {
            throw new IOException("Cannot take lock", e);
        }
    }

    /**
     * Only the thread that locked may release.
     */
    public void unlock() throws IOException {
        try {
            mutex.release();
        } catch (Exception e) {
            throw new IOException("Cannot release lock", e);
        }
    }
}
