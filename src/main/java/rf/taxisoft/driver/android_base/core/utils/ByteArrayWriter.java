/*
 * Writes bytes, shorts, ints and byte ranges one after another into a fixed-size array that is
 * allocated at construction, moving a cursor forward after each write. Every put checks the room
 * left first and throws IndexOutOfBoundsException rather than write past the length. The setters
 * return this, so writes can be chained, and getArray returns the backing array itself.
 */
package rf.taxisoft.driver.android_base.core.utils;

import java.nio.ByteOrder;

public class ByteArrayWriter {
    /**
     * Next write position; it starts at 0 and grows by the size of each value written.
     */
    private int _offset;
    /**
     * Null until setByteOrder is called; any order other than BIG_ENDIAN, null included, writes
     * the low byte first.
     */
    private ByteOrder _byteOrder;
    private byte _array[];
    private final int _len;

    public ByteArrayWriter(int length) {
        _len = length;
        alloc();
        _offset = 0;
    }

    public byte[] getArray() {
        return _array;
    }

    public int getLength() {
        return _len;
    }

    public ByteArrayWriter setByteOrder(ByteOrder order) {
        _byteOrder = order;
        return this;
    }

    /**
     * Moves the cursor without a bounds check; only the next put compares it against the length.
     */
    public ByteArrayWriter setOffsetAtStart(int offset) {
        _offset = offset;
        return this;
    }

    public ByteArrayWriter putByte(byte val) {
        CheckBounds(1);
        _array[_offset] = val;
        _offset++;
        return this;
    }

    public ByteArrayWriter putShort(short val) {
        CheckBounds(2);
        // Example: 0x1234 in big-endian order gives the bytes 12 34, and in any other order 34 12.
        if (ByteOrder.BIG_ENDIAN == _byteOrder) {
            _array[_offset] = (byte) (val >> 8);
            _array[_offset + 1] = (byte) val;
        } else {
            _array[_offset] = (byte) val;
            _array[_offset + 1] = (byte) (val >> 8);
        }
        _offset += 2;
        return this;
    }

    public ByteArrayWriter putInt(int value) {
        CheckBounds(4);
        if (ByteOrder.BIG_ENDIAN == _byteOrder) {
            _array[_offset] = (byte) (value >> 24);
            _array[_offset + 1] = (byte) (value >> 16);
            _array[_offset + 2] = (byte) (value >> 8);
            _array[_offset + 3] = (byte) value;
        } else {
            _array[_offset] = (byte) value;
            _array[_offset + 1] = (byte) (value >> 8);
            _array[_offset + 2] = (byte) (value >> 16);
            _array[_offset + 3] = (byte) (value >> 24);
        }
        _offset += 4;
        return this;
    }

    public ByteArrayWriter putByteArray(byte[] array, int offset, int size) {
        if (array == null) {
            throw new IllegalArgumentException("array is null");
        }
        // Rejects a source range that runs past the end of the source array before anything is
        // copied.
        if (array.length < (offset + size)) {
            throw new IllegalArgumentException("array is small");
        }
        CheckBounds(size);

        System.arraycopy(array, offset, _array, _offset, size);
        _offset += size;
        return this;
    }

    private void CheckBounds(int size) {
        // The room left is the length minus the cursor; with length 4 and cursor 3, a putShort
        // needs 2 bytes and throws.
        if ((_len - _offset) < size) {
            throw new IndexOutOfBoundsException("data is big");
        }
    }

    private void alloc() {
        _array = new byte[_len];
    }
}
