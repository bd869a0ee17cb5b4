package rf.taxisoft.driver.android_base.core.net;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;

import rf.taxisoft.driver.android_base.core.StaticConfig;
import rf.taxisoft.driver.android_base.core.utils.CompressUtils;

/**
 * One frame of the server connection. Layout, every field little-endian:
 * sync (4) | CRC32 (4) | flags (2) | operation code (2) | data length (4) | data.
 * The CRC covers flags, operation code, length and data. Operation code 0 is a ping and carries
 * no data. Data longer than StaticConfig.COMPRESS_PACKAGES_ABOVE_BYTES is sent zlib-compressed
 * with FLAG_COMPRESSED set; the length is then that of the compressed bytes.
 */
public class TransportPackage {
    /**
     * Four different bytes, none of them 0x00 or 0xFF, so no proper prefix of the sequence is also
     * its suffix. The server must use the same bytes.
     */
    public static final byte[] SYNC_BYTES = {(byte) 0xA7, (byte) 0x5E, (byte) 0xC1, (byte) 0x3B};

    public static final short FLAG_COMPRESSED = 0x0001;

    public static final int HEADER_SIZE = 16;

    private final short _operationCode;
    private final byte[] _data;

    private TransportPackage(short operationCode, byte[] data) {
        _operationCode = operationCode;
        _data = data;
    }

    public short getOperationCode() {
        return _operationCode;
    }

    /**
     * Uncompressed payload; null for a frame without data.
     */
    public byte[] getData() {
        return _data;
    }

    /**
     * Builds a whole frame ready to be written. data may be null (ping).
     */
    public static byte[] makeData(short operationCode, byte[] data) {
        short flags = 0;
        if (data == null)
            data = new byte[0];
        if (data.length > StaticConfig.COMPRESS_PACKAGES_ABOVE_BYTES) {
            data = CompressUtils.CompressArray(data);
            flags |= FLAG_COMPRESSED;
        }

        final ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + data.length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(SYNC_BYTES);
        buffer.putInt(0); // CRC, filled in below
        buffer.putShort(flags);
        buffer.putShort(operationCode);
        buffer.putInt(data.length);
        buffer.put(data);

        final byte[] frame = buffer.array();
        final CRC32 crc = new CRC32();
        crc.update(frame, 8, frame.length - 8);
        buffer.putInt(4, (int) crc.getValue());
        return frame;
    }

    /**
     * Makes a package from a frame whose CRC has been checked. data is null for a frame without
     * data; compressed data is inflated.
     */
    public static TransportPackage readPackage(short flags, short operationCode, byte[] data)
            throws DataFormatException {
        if (data != null && (flags & FLAG_COMPRESSED) != 0)
            data = CompressUtils.DecompressArray(data);
        return new TransportPackage(operationCode, data);
    }
}
