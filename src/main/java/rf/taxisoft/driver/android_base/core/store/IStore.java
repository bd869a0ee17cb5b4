/*
 * Typed key-value settings store. Setters stage values and commit persists them. Each getter
 * returns the stored value, or the given default when the key is absent.
 */
package rf.taxisoft.driver.android_base.core.store;

public interface IStore {
    public void putInt(String key, int value);
    public void putString(String key, String value);
    public void putLong(String key, long value);
    public void putDouble(String key, double value);
    public void putBool(String key, boolean value);
    public void putFloat(String key, float value);
    public int getInt(String key, int defaultValue);
    public String getString(String key, String defaultValue);
    public long getLong(String key, long defaultValue);
    public double getDouble(String key, double defaultValue);
    public boolean getBool(String key, boolean defaultValue);
    public float getFloat(String key, float defaultValue);

    public void commit();
}
