/*
 * Copies a fixed number of bytes between streams through a 64 KB buffer.
 */
package common.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    /** Copies exactly length bytes; an input that ends before that throws EOFException. */
    public static void copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buf = new byte[64 * 1024];
        while (length > 0) {
            // Asks for no more than is still owed, so input past length stays unread. The min is
            // at most 65536, so the cast cannot overflow.
            int n = in.read(buf, 0, (int) Math.min(buf.length, length));
            if (n < 0) {
                // For example, 100 asked and 60 read gives "40 bytes missing".
                throw new EOFException(length + " bytes missing");
            }
            out.write(buf, 0, n);
            length -= n;
        }
    }
}
