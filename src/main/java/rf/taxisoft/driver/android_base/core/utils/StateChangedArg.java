/*
 * Holds a pair of integer states, previous and current, set in the constructor and only read back
 * afterwards.
 */
package rf.taxisoft.driver.android_base.core.utils;

public class StateChangedArg {
    private int _prev;
    private int _current;

    public StateChangedArg(int prev, int current) {
        _prev = prev;
        _current = current;
    }

    public int getPrevious() {
        return _prev;
    }

    public int getCurrent() {
        return _current;
    }
}
