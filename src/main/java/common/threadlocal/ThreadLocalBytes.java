package common.threadlocal;

/**
 * Scratch buffers of the current thread, so that a read loop reuses one array.
 */
public class ThreadLocalBytes {
    private static final ThreadLocal<ThreadLocalBytes> CURRENT = ThreadLocal.withInitial(ThreadLocalBytes::new);

    private final byte[] bytes8K = new byte[8 * 1024];

    public static ThreadLocalBytes current() {
        return CURRENT.get();
    }

    public byte[] get8KBytes() {
        return bytes8K;
    }
}
