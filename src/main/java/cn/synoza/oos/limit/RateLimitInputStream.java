/*
 * Wraps an input stream so that bulk reads are throttled by a Guava RateLimiter at the given
 * number of permits per second, with one permit charged per byte actually read. The limiter is
 * created once per stream, so the pace is kept across all reads of that stream. Single-byte reads
 * are refused so that every read goes through the counted path.
 */
package cn.synoza.oos.limit;

import com.google.common.util.concurrent.RateLimiter;

import java.io.IOException;
import java.io.InputStream;

/**
 * 限速输入流
 */
public class RateLimitInputStream extends InputStream {

    private final InputStream input;
    private final RateLimiter limiter;

    public RateLimitInputStream(InputStream input, long rate) {
        this.input = input;
        this.limiter = RateLimiter.create(rate);
    }
    
    @Override
    public int read() throws IOException {
        throw new IOException("not support read only a byte");
    }
    
    @Override
    public int read(byte b[], int offset, int len) throws IOException {
        // The wait happens after the underlying read, and it is charged for the bytes returned,
        // not for the requested len; a read of 0 or -1 at end of stream charges nothing.
        int readLen = input.read(b, offset, len);
        acquire(readLen);
        return readLen;
    }

    private void acquire(int permit) {
        if (permit < 1) {
            return;
        }
        if (permit == 1) {
            limiter.acquire();
        }
        // Guava lets an acquire proceed at once and pushes its cost onto the next caller, so
        // taking permit-1 first and then one more makes this same read wait for most of its own
        // bytes. For 1000 bytes at 500 per second, the second call waits about two seconds.
        if (permit > 1) {
            // 先获取permit-1个，再获取1个
            limiter.acquire(permit - 1);
            limiter.acquire();
        }
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
