/*
 * Checks the wire frame format and the table that turns operation codes into reply objects. Two
 * tests push frames through a DataReciver one byte at a time and collect what its receive event
 * passes on. The receiver must deliver good frames, including large compressed ones, skip noise
 * and frames with a bad CRC or length, and resynchronize on the next sync sequence. Truncated
 * compressed data must raise DataFormatException within a time limit instead of hanging. A scan of
 * the commands package checks that every concrete reply class has a unique operation code that
 * ResponseFactory maps back to that class.
 */
package rf.taxisoft.driver.android_base.core.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;

import rf.taxisoft.driver.android_base.core.StaticConfig;
import rf.taxisoft.driver.android_base.core.net.commands.ErrorResponse;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

/** The frame format both ends share, and the mapping of a received operation code to its reply class. */
@RunWith(RobolectricTestRunner.class)
public class TransportPackageTest {
    /**
     * Stands for the data of a frame the receiver delivers with null data, so the map never holds
     * null.
     */
    private static final byte[] NULL_DATA = new byte[0];

    @Test
    public void receiverPassesWholeFramesAndResyncsAfterBrokenOnes() throws Exception {
        byte[] small = "order 42".getBytes(StandardCharsets.UTF_8);
        // Larger than the compression threshold. A 23-letter repeating pattern compresses well, so
        // the frame must be under a tenth of the raw size.
        byte[] big = new byte[StaticConfig.COMPRESS_PACKAGES_ABOVE_BYTES + 5000];
        for (int i = 0; i < big.length; i++) big[i] = (byte) ('a' + i % 23);
        byte[] bigFrame = TransportPackage.makeData((short) 8, big);
        assertTrue("large data goes compressed", bigFrame.length < big.length / 10);

        byte[] badCrc = TransportPackage.makeData((short) 66, small);
        // Flips one bit of the first data byte, so the data no longer matches its CRC.
        badCrc[TransportPackage.HEADER_SIZE] ^= 1;
        byte[] badLength = TransportPackage.makeData((short) 77, small);
        // Bytes 12 to 15 are the length field: four sync bytes plus offset 8 in the header.
        // Setting all of them to 0xFF declares an impossible length.
        for (int i = 12; i < 16; i++) badLength[i] = (byte) 0xFF;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(new byte[]{1, 2, 3});                         // noise before the first sync
        stream.write(TransportPackage.makeData((short) 5, small));
        stream.write(TransportPackage.makeData((short) 0, null));  // ping
        stream.write(badCrc);
        stream.write(badLength);
        stream.write(bigFrame);

        // Frames 5, 0 and 8 are expected; the frames with codes 66 and 77 must be dropped without
        // losing the big frame behind them.
        Map<Short, byte[]> received = receive(stream.toByteArray(), 3);
        assertEquals(received.keySet().toString(), 3, received.size());
        assertArrayEquals(small, received.get((short) 5));
        assertArrayEquals("a ping has no data", NULL_DATA, received.get((short) 0));
        assertArrayEquals(big, received.get((short) 8));
    }

    @Test
    public void aFirstSyncByteJustBeforeAFrameDoesNotLoseIt() throws Exception {
        byte[] small = "order 42".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(TransportPackage.SYNC_BYTES[0]);              // a stray byte equal to the first sync byte
        stream.write(TransportPackage.makeData((short) 5, small));

        assertArrayEquals(small, receive(stream.toByteArray(), 1).get((short) 5));
    }

    /** The frames a receiver passes on from these bytes, by operation code; waits for that many frames. */
    private static Map<Short, byte[]> receive(byte[] bytes, int frames) throws InterruptedException {
        // A concurrent map because the waiting loop below reads it while the listener may still be
        // adding frames. A second frame with the same code replaces the first.
        Map<Short, byte[]> received = new ConcurrentHashMap<>();
        DataReciver reciver = new DataReciver();
        reciver.getOnReciveEvent().Next(new TaskRunnable<TaskResult<TransportPackage>, Void>() {
            @Override
            protected Void run(TaskResult<TransportPackage> r) {
                byte[] data = r.getResult().getData();
                received.put(r.getResult().getOperationCode(), data == null ? NULL_DATA : data);
                return null;
            }
        });
        // Fed one byte at a time, so the receiver's sync search and length handling see every
        // boundary.
        for (byte b : bytes) reciver.process(b);

        long end = System.currentTimeMillis() + 5000;
        while (received.size() < frames && System.currentTimeMillis() < end) Thread.sleep(10);
        // Extra time after the expected count, so any frame that should have been dropped has a
        // chance to show up and fail the size check.
        Thread.sleep(100);
        return received;
    }

    @Test
    public void truncatedCompressedDataIsAnErrorNotAHang() throws Exception {
        byte[] big = new byte[StaticConfig.COMPRESS_PACKAGES_ABOVE_BYTES + 5000];
        for (int i = 0; i < big.length; i++) big[i] = (byte) ('a' + i % 23);
        byte[] frame = TransportPackage.makeData((short) 8, big);
        // The first half of the data part only, without the header, as readPackage takes data
        // already split from the frame.
        byte[] half = Arrays.copyOfRange(frame, TransportPackage.HEADER_SIZE,
                TransportPackage.HEADER_SIZE + (frame.length - TransportPackage.HEADER_SIZE) / 2);
        // On a thread of its own, so a hang fails the test instead of stopping the run.
        FutureTask<Object> read = new FutureTask<>(() -> {
            try {
                // A DataFormatException is returned rather than thrown, so the assertion can check
                // its type.
                return TransportPackage.readPackage(TransportPackage.FLAG_COMPRESSED, (short) 8, half);
            } catch (DataFormatException expected) {
                return expected;
            }
        });
        Thread reader = new Thread(read);
        reader.setDaemon(true);
        reader.start();
        // Waits at most 10 seconds; a timeout there fails the test while the daemon thread is left
        // running.
        assertTrue("half of the compressed data is an error", read.get(10, TimeUnit.SECONDS) instanceof DataFormatException);
    }

    @Test
    public void everyReplyClassIsMadeFromItsOwnOperationCode() throws Exception {
        // Lists the compiled commands package. This works only when the classes are loaded from a
        // directory, not from a jar.
        File dir = new File(ErrorResponse.class.getResource("ErrorResponse.class").toURI()).getParentFile();
        // One serialized reply with request id 7, given to every operation code below.
        byte[] withId = Packages.SuccessResponse.newBuilder().setRequestId(7).build().toByteArray();
        Map<Short, Class<?>> seen = new HashMap<>();
        for (String name : dir.list()) {
            // Skips non-class files and nested classes, whose file names contain "$".
            if (!name.endsWith(".class") || name.contains("$")) continue;
            Class<?> c = Class.forName(ErrorResponse.class.getPackage().getName() + "." + name.replace(".class", ""));
            if (!IResponse.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers())) continue;
            short op = ((IResponse) c.newInstance()).getOperationCode();
            // put returns the class already stored under this code, so a non-null value means two
            // classes share it.
            Class<?> other = seen.put(op, c);
            assertNull(c.getSimpleName() + " shares operation code " + op + " with " + other, other);

            IResponse parsed = ResponseFactory.parse(op, withId);
            assertEquals("operation code " + op, c, parsed == null ? null : parsed.getClass());
            boolean notification = NotificationBase.class.isAssignableFrom(c);
            // Notifications must not report themselves as responses; every other reply must, and
            // must carry request id 7.
            assertEquals(c.getSimpleName(), !notification, parsed.isResponse());
            if (!notification) assertEquals(c.getSimpleName(), 7, parsed.getRequestId());
        }
        // Guards against the scan finding no or few classes and passing trivially.
        assertTrue(seen.size() > 40);
        assertNull("unknown code", ResponseFactory.parse((short) 999, withId));
        assertNull("data that does not parse",
                ResponseFactory.parse(new ErrorResponse().getOperationCode(), new byte[]{(byte) 0xFF}));
    }
}
