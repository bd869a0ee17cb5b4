package rf.taxisoft.driver.android_base.controls;

/**
 * A span of raw-text indices for MaskedEditText and RawText: start inclusive, end exclusive; -1
 * while unset.
 */
public class Range {
    private int start = -1;
    private int end = -1;

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getLength() {
        return end - start;
    }
}
