/*
 * Copies one stream into another in 2048-byte chunks until read reports end of stream and returns
 * the bytes copied; neither stream is flushed or closed.
 */
package rf.taxisoft.driver.android_base.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    private static final int BUF_SIZE = 2048;

    public static long writeStreamToStream(InputStream is, OutputStream os) throws IOException {
        long size = 0;
        byte[] buff = new byte[BUF_SIZE];
        while (true) {
            int read = is.read(buff, 0, BUF_SIZE);
            if (read == -1) break;
            size += read;
            os.write(buff, 0, read);
        }
        return size;
    }
}
