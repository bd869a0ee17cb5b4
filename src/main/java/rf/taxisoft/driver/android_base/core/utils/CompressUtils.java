/*
 * Compresses and decompresses whole byte arrays with java.util.zip in its default zlib format.
 * Output is drained 1024 bytes at a time into a growing stream, and the native inflater or
 * deflater is ended in finally.
 */
package rf.taxisoft.driver.android_base.core.utils;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

final public class CompressUtils {
    public static byte[] DecompressArray(byte[] array) throws DataFormatException {
        Inflater decompresser = new Inflater();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            decompresser.setInput(array);
            byte[] buffer = new byte[1024];

            while (!decompresser.finished()) {
                int count = decompresser.inflate(buffer);
                // Zero output while the inflater wants more input or a preset dictionary means the
                // data is cut short or needs a dictionary; without this throw the loop would spin
                // forever.
                if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                    throw new DataFormatException("Incomplete compressed data");
                }
                bos.write(buffer, 0, count);
            }
        }
        finally {
            decompresser.end();
        }
        return bos.toByteArray();
    }

    public static byte[] CompressArray(byte[] array) {
        Deflater compresser = new Deflater();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            compresser.setInput(array);
            // finish marks the input as complete, so deflate flushes all remaining output and
            // finished() eventually turns true.
            compresser.finish();
            byte[] buffer = new byte[1024];

            while (!compresser.finished()) {
                int count = compresser.deflate(buffer);
                bos.write(buffer, 0, count);
            }
        } finally {
            compresser.end();
        }
        return bos.toByteArray();
    }
}
