/*
 * Wraps a stream of known length so that a failed read closes the current stream and asks an
 * OnFailListener to reopen from the number of bytes already delivered. Then the same read is
 * attempted again. Retries are capped by maxRetryTimes, and a negative value means no cap. At end
 * of stream the byte count must equal the expected length.
 */
package cn.synoza.oos.migrateToOOS.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AutoRetryInputStream extends FilterInputStream {

    private final OnFailListener listener;
    /**
     * The expected total byte count, compared with read when the stream reports end of stream.
     */
    private final long length;
    private final long maxRetryTimes;
    /**
     * A running count of bytes returned to callers; reopen receives it as the offset to resume
     * from.
     */
    private long read;

    public AutoRetryInputStream(InputStream in, long length, long maxRetryTimes, OnFailListener listener) {
        super(in);
        this.length = length;
        this.maxRetryTimes = maxRetryTimes;
        this.listener = listener;
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
        IOException outEx = null;
        InputStream in = this.in;
        for (int retryTimes = 0; ; ) {
            if (in != null) {
                try {
                    int count = in.read(b, off, len);
                    if (count == -1) {
                        // A length mismatch at end of stream is thrown inside the try, so it goes
                        // through the same close-and-reopen path as any other read failure.
                        if (this.read != length) {
                            throw new IOException("Stream length error. Expect: " + length + ", but read: " + this.read);
                        }
                    } else {
                        this.read += count;
                    }
                    return count;
                } catch (IOException e) {
                    try {
                        in.close();
                    } catch (IOException e1) {
                        e.addSuppressed(e1);
                    }
                    outEx = e;
                }
            }

            // With maxRetryTimes 2, the first failure leads to retries 1 and 2, and a failure
            // after retry 2 throws the last exception.
            if (maxRetryTimes < 0 || retryTimes < maxRetryTimes) {
                retryTimes++;
                try {
                    // 休眠1秒后重试
                    Thread.sleep(1000L);
                } catch (InterruptedException ex) {
                }
                try {
                    in = null;
                    in = listener.reopen(this.read, retryTimes, outEx);
                    this.in = in;
                } catch (RetryableIOException e) {
                    outEx = e;
                }
            } else {
                throw outEx;
            }
        }
    }

    public interface OnFailListener {
        InputStream reopen(long read, int retryTimes, IOException e) throws IOException;
    }

    /**
     * Only this exception type thrown by reopen is treated as retryable.
     */
    public static class RetryableIOException extends IOException {
        public RetryableIOException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
