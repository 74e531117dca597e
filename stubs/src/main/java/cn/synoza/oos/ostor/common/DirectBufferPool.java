package cn.synoza.oos.ostor.common;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the storage-cluster client's pool of direct buffers: a buffer freed is kept for the
 * next allocation of its size, up to the system property bufferPool.maxSize bytes kept in all
 * (default 1 GiB). Its name and the size it is made for are not needed by the stand-in.
 */
public class DirectBufferPool {
    private final long maxKept = Long.getLong("bufferPool.maxSize", 1L << 30);
    private final Map<Integer, ArrayDeque<ByteBuffer>> free = new HashMap<>();
    private long kept;

    public DirectBufferPool(String name, long bufferSize) {
    }

    /** A buffer of size bytes, position 0 and limit size. */
    public synchronized Buffer allocBuffer(int size) {
        ArrayDeque<ByteBuffer> list = free.get(size);
        ByteBuffer bb = list == null ? null : list.poll();
        if (bb == null) {
            bb = ByteBuffer.allocateDirect(size);
        } else {
            kept -= size;
            bb.clear();
        }
        return new Buffer(bb);
    }

    private synchronized void release(ByteBuffer bb) {
        if (kept + bb.capacity() <= maxKept) {
            free.computeIfAbsent(bb.capacity(), k -> new ArrayDeque<>()).push(bb);
            kept += bb.capacity();
        }
    }

    /** A buffer of the pool; free gives it back. */
    public class Buffer {
        private final ByteBuffer byteBuffer;

        Buffer(ByteBuffer byteBuffer) {
            this.byteBuffer = byteBuffer;
        }

        public ByteBuffer getByteBuffer() {
            return byteBuffer;
        }

        public void free() {
            release(byteBuffer);
        }
    }
}
