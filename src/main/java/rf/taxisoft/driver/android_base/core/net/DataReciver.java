/*
 * Rebuilds framed packets from a byte stream that is fed one byte at a time through process, and
 * raises each valid packet on the event from getOnReciveEvent. After four sync bytes a state
 * machine collects a 4-byte CRC, 2-byte flags, a 2-byte operation code, a 4-byte data length and
 * then that many data bytes, all little-endian. setState first lets StateComplete parse the buffer
 * of the state being left, then sizes the next buffer through NeededSizeForState. The CRC covers
 * every byte after the CRC field, and a packet whose CRC does not match is dropped.
 */
package rf.taxisoft.driver.android_base.core.net;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.tasks.Event;
import rf.taxisoft.driver.android_base.core.tasks.ITask;

public class DataReciver {
    private static final Logger logger = Logger.getForCurrentClass();

    /**
     * FirstState and WaitSync (0) wait for sync, and SecondState and WaitCrc (1) collect the CRC.
     * Values 2 to 5 collect the remaining fields, and LastState equals WaitData.
     */
    private final static int FirstState = 0;
    private final static int SecondState = 1;
    private final static int WaitSync = 0;
    private final static int WaitCrc = 1;
    private final static int WaitFlags = 2;
    private final static int WaitOperationCode = 3;
    private final static int WaitDataLength = 4;
    private final static int WaitData = 5;
    private final static int LastState = 5;

    private int _crc32;
    private short _flags;
    private short _operationCode;
    private int _dataLength;

    private ByteBuffer _data;

    private int _syncIndex = 0;
    private int _currentState = 0;
    /**
     * This is the byte count the current buffer must reach before nextState runs; 0 means no
     * buffer is allocated.
     */
    private int _needSize = 0;

    private CRC32 _crc = new CRC32();

    private final Event<TransportPackage> _onReciveEvent = new Event<>();

    public ITask<TransportPackage> getOnReciveEvent() {
        return _onReciveEvent;
    }

    /**
     * Sync matching runs on every byte, even in the middle of a packet, so four sync bytes in a
     * row restart framing at the CRC state. On a mismatch the index falls to 1 if the byte can
     * start a new sync run, otherwise to 0. The fourth sync byte is added neither to the CRC nor
     * to the buffer.
     */
    public synchronized void process(byte value) {
        boolean syncCompleted = false;
        if (TransportPackage.SYNC_BYTES[_syncIndex] == value) {
            _syncIndex++;
            if (_syncIndex >= 4) {
                _syncIndex = 0;
                setState(SecondState);
                syncCompleted = true;
            }
        } else
            _syncIndex = TransportPackage.SYNC_BYTES[0] == value ? 1 : 0;

        if (_currentState == FirstState || syncCompleted) return;

        // The CRC bytes are fed here too, but completing SecondState resets the checksum after
        // reading them, so only the flags, code, length and data are counted.
        _crc.update(value);
        _data.put(value);
        if (_data.position() == _needSize) {
            nextState();
        }
    }

    public void reset() {
        setState(FirstState);
    }

    private void nextState() {
        setState(_currentState + 1);
    }

    /**
     * Order matters: StateComplete reads the old buffer before it is cleared. Moving past
     * LastState wraps to FirstState. A data length below 0 or above 16777216 (16 MiB) falls back
     * to FirstState to wait for the next sync. A state that needs no bytes is passed at once, so a
     * length of 0 goes straight through WaitData and the packet is raised with null data.
     */
    private void setState(int state) {
        if (state < LastState && _currentState + 1 != state)
            logger.warning("State reset from %d to %d", _currentState, state);
        if (state > LastState) state = FirstState;

        StateComplete(_currentState);
        _needSize = NeededSizeForState(state);
        if (_data != null) {
            ((Buffer) _data).clear();
            _data = null;
        }

        if (LastState == state &&
                (_needSize < 0 || _needSize > 16777216)) {
            logger.warning("Data length %d out of range (code:%d flags:%d), resync", _needSize, _operationCode, _flags);
            _needSize = 0;
            _currentState = FirstState;
        } else {
            _currentState = state;
            if (_needSize != 0) {
                _data = ByteBuffer.allocate(_needSize);
                _data.order(ByteOrder.LITTLE_ENDIAN);
            } else if (state != FirstState) {
                nextState();
            }
        }
    }

    private void StateComplete(int state) {
        // The buffer was filled with put, which leaves its position at the end, so reading has to
        // start again from 0.
        if (_data != null) ((Buffer) _data).position(0);

        switch (state) {
            case FirstState:
                break;
            case SecondState:
                if (_data != null) {
                    _crc32 = _data.getInt();
                    _crc.reset();
                }
                break;
            case WaitFlags:
                if (_data != null)
                    _flags = _data.getShort();
                break;
            case WaitOperationCode:
                if (_data != null)
                    _operationCode = _data.getShort();
                logger.debug("Recived code:%d", _operationCode);
                break;
            case WaitDataLength:
                if (_data != null)
                    _dataLength = _data.getInt();
                break;
            case WaitData:
                // getValue holds the 32-bit CRC in a long, and the cast compares its bits with the
                // signed int read from the frame: 0xFFFFFFFF becomes -1.
                if ((int)_crc.getValue() == _crc32) {
                    try {
                        TransportPackage tp = TransportPackage.readPackage(_flags, _operationCode
                                , _data == null ? null : _data.array());
                        if (tp != null) {
                            _onReciveEvent.raise(tp);
                        }
                    } catch (Exception ex) {
                        logger.error(ex, "Parse transport package");
                    }
                } else logger.error("Crc not equal (%d!=%d)", (int)_crc.getValue(), _crc32);
                break;
            default:
                logger.error("StateComplete unknown state");
        }
    }

    private int NeededSizeForState(int state) {
        switch (state) {
            case FirstState:
                return 0;
            case SecondState:
                return 4;
            case WaitFlags:
            case WaitOperationCode:
                return 2;
            case WaitDataLength:
                return 4;
            case WaitData:
                // _dataLength was already parsed, because setState completes WaitDataLength before
                // it asks for the size of WaitData.
                return _dataLength;
            default:
                logger.error("NeededSizeForState unknown state");
                return 0;
        }
    }
}
