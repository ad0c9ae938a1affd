package com.tm.prefs;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.tm.monitor.TMCoreMediator;

/**
 * Wrapper for {@link SharedPreferences.Editor} class
 * Allows for checking null keys
 */
public class PrefsEditor {
    private SharedPreferences prefs;
    @NonNull
    private SharedPreferences.Editor editor;
    
    /**
     * Creates a new instance and refers to the shared preferences
     */
    @SuppressLint("CommitPrefEdits")
    public PrefsEditor() {
        // Each instance owns its own Editor. Puts stay pending until commit and are dropped if
        // commit is never called.
        prefs = AppPrefs.getPrefs();
        editor = prefs.edit();
    }
    
    /**
     * Put String key,value pair if key is not null and has at least one character
     * else log missing key or value
     * @param key the preference key
     * @param value the value
     */
    public void putString(String key, String value) {
        // A null or empty key is reported and the put is skipped, so one bad key does not stop the
        // rest of a batch. A null value is passed on to the editor, which treats putString with
        // null as removal.
        if (key == null || key.length() <= 0) {            
            logMissingKeyOrValue(key, value);            
            return;
        }
        editor.putString(key, value);
    }    
    /**
     * Put int key,value pair if key is not null and has at least one character
     * else log missing key or value
     * @param key the preference key
     * @param value the value
     */
    public void putInt(String key, int value) {
        if (key == null || key.length() <= 0) {            
            logMissingKeyOrValue(key, value);            
            return;
        }    
        editor.putInt(key, value);
    }
    /**
     * Put long key,value pair if key is not null and has at least one character
     * else log missing key or value
     * @param key the preference key
     * @param value the value
     */
    public void putLong(String key, long value) {
        if (key == null || key.length() <= 0) {            
            logMissingKeyOrValue(key, value);            
            return;
        }    
        editor.putLong(key, value);
    }
    /**
     * Put float key,value pair if key is not null and has at least one character
     * else log missing key or value
     * @param key the preference key
     * @param value the value
     */
    public void putFloat(String key, float value) {
        if (key == null || key.length() <= 0) {            
            logMissingKeyOrValue(key, value);
            return;
        }    
        editor.putFloat(key, value);
    }
    /**
     * Put boolean key,value pair if key is not null and has at least one character
     * else log missing key or value
     * @param key the preference key
     * @param value the value
     */
    public void putBoolean(String key, boolean value) {
        if (key == null || key.length() <= 0) {
            logMissingKeyOrValue(key, value);          
            return;
        }    
        editor.putBoolean(key, value);
    }
    /**
     * Remove key,value pair referenced by given key if key is not null and has at least one character
     * else skip operation
     * @param key the preference key
     */
    public void removeKey(String key) {
        if (key == null || key.length() <= 0) {            
            return;
        }
        editor.remove(key);        
    }
    /**
     * Applies the changes asynchronously.
     */
    public void commit() {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // returning no result. This is not Editor.commit().
        editor.apply();
    }    

    private void logMissingKeyOrValue(String key, Object value) {
        // The error is reported, not thrown. This exception type is used even when the key is
        // merely empty.
        TMCoreMediator.reportError(new NullPointerException("key or value have to be referenced - key: " + key + " value: " + value + " editor: " + editor));
    }

}
