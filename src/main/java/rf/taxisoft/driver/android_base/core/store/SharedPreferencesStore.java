/*
 * Implements IStore over a private SharedPreferences file opened by name. All puts share one
 * lazily created editor, which commit saves synchronously and then drops. Getters read the
 * preferences directly, so a value that was put but not yet committed is not visible to them.
 * Doubles are stored as their raw long bits.
 */
package rf.taxisoft.driver.android_base.core.store;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesStore implements IStore{
    private final SharedPreferences preferences;
    public SharedPreferencesStore(Context context, String name){
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Null means no pending edits. The first put after a commit creates it, and commit clears it.
     */
    private SharedPreferences.Editor editor;
    
    private void makeEdit(){
        if (editor == null)
            editor = preferences.edit();
    }

    public void commit(){
        // Calling commit without any put since the last commit throws.
        if (editor == null)
            throw new RuntimeException("Not edit state");

        editor.commit();
        editor = null;
    }

    public void putInt(String k, int v){
        makeEdit();
        editor.putInt(k, v);
    }
    public void putString(String k, String v){
        makeEdit();
        editor.putString(k, v);
    }
    public void putLong(String k, long v){
        makeEdit();
        editor.putLong(k, v);
    }
    public void putDouble(String k, double v){
        makeEdit();
        // SharedPreferences has no double type, so the IEEE bit pattern is stored as a long.
        editor.putLong(k, Double.doubleToLongBits(v));
    }
    public void putBool(String k, boolean v){
        makeEdit();
        editor.putBoolean(k, v);
    }
    public void putFloat(String k, float v){
        makeEdit();
        editor.putFloat(k, v);
    }

    public int getInt(String k, int dv){
        return preferences.getInt(k, dv);
    }
    public String getString(String k, String dv){
        return preferences.getString(k, dv);
    }
    public long getLong(String k, long dv){
        return preferences.getLong(k, dv);
    }
    public double getDouble(String k, double dv){
        // Long.MIN_VALUE marks a missing key. A stored -0.0 has exactly those bits, so it reads
        // back as the default.
        long v = preferences.getLong(k, Long.MIN_VALUE);
        if (Long.MIN_VALUE == v)
            return dv;
        else
            return Double.longBitsToDouble(v);
    }
    public boolean getBool(String k, boolean dv){
        return preferences.getBoolean(k, dv);
    }
    public float getFloat(String k, float dv){
        return preferences.getFloat(k, dv);
    }
}
