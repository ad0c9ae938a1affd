/*
 * Stores values of any type under string keys and reads them back through typed getters. Each
 * getter returns the caller's default when the key is missing, maps to null, or holds a value of
 * another class. copy and clone both return a new instance with its own HashMap holding the same
 * value objects, so the values themselves are shared. getValues gives subclasses the live map.
 */
package com.tm.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Basic property map
 *
 *
 */
public class TypedMap implements Cloneable {
    private HashMap<String, Object> values;

    public TypedMap() {
        values = new HashMap<String, Object>();
    }

    /**
     * A null value is stored, and every getter then returns the default for that key.
     */
    public void put(String flag, Object value) {
        values.put(flag, value);
    }

    public String getString(String flag, String defaultValue) {
        String value = defaultValue;
        Object objValue = values.get(flag);
        if (objValue != null) {
            try {
                // A failed cast throws ClassCastException, which is caught so the default stays.
                // For example, a key holding Integer 5 read with getString returns the default.
                value = (String) objValue;
            } catch (Exception ex) {
                // wrong type: keep the default value
            }
        }

        return value;
    }

    public int getInt(String flag, int defaultValue) {
        int value = defaultValue;
        Object objValue = values.get(flag);
        if (objValue != null) {
            try {
                // Only an Integer passes this cast, so a stored Long 5L returns the default even
                // though it fits in an int.
                value = (Integer) objValue;
            } catch (Exception ex) {
                // wrong type: keep the default value
            }
        }

        return value;
    }

    public long getLong(String flag, long defaultValue) {
        long value = defaultValue;
        Object objValue = values.get(flag);
        if (objValue != null) {
            try {
                // The reverse also holds: a stored Integer is not widened, and getLong then
                // returns the default.
                value = (Long) objValue;
            } catch (Exception ex) {
                // wrong type: keep the default value
            }
        }

        return value;
    }

    public double getDouble(String flag, double defaultValue) {
        double value = defaultValue;
        Object objValue = values.get(flag);
        if (objValue != null) {
            try {
                value = (Double) objValue;
            } catch (Exception ex) {
                // wrong type: keep the default value
            }
        }

        return value;
    }

    public boolean getBoolean(String flag, boolean defaultValue) {
        boolean value = defaultValue;
        Object objValue = values.get(flag);
        if (objValue != null) {
            try {
                value = (Boolean) objValue;
            } catch (Exception ex) {
                // wrong type: keep the default value
            }
        }

        return value;
    }

    public String[] getStringArray(String flag, String[] defaultValue) {
        String[] value = defaultValue;
        Object objValue = values.get(flag);
        if (objValue != null) {
            // The cast needs an actual String[], so an Object[] that holds only strings still
            // returns the default.
            try {
                value = (String[]) objValue;
            } catch (Exception ex) {
                // wrong type: keep the default value
            }
        }

        return value;
    }

    /**
     * The entries themselves, for writing them out.
     */
    protected Map<String, Object> getValues() {
        // This is the live map, not a copy, so changes through it affect this instance.
        return values;
    }

    /**
     * Copy of current instance with its own map of the same entries.
     */
    public TypedMap copy() throws CloneNotSupportedException {
        try {
            // Object.clone copies the field reference, so without the next line both instances
            // would share one map.
            TypedMap cloned = (TypedMap) super.clone();
            cloned.values = new HashMap<>(values);
            return cloned;
        } catch (CloneNotSupportedException e) {
            throw new Error();
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy, so clone also gets a separate map.
        return copy();
    }
}
