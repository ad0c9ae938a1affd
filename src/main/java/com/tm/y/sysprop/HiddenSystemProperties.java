/*
 * Reads Android system properties by reflection on the SystemProperties class, only on SDK 26 or
 * lower; otherwise, or on any failure, get returns null.
 */
package com.tm.y.sysprop;

import android.support.annotation.Nullable;

import com.tm.platform.ServiceRegistry;

import java.lang.reflect.Method;

public class HiddenSystemProperties {

    /**
     * Resolved once at class load; stays null on newer SDKs or when the class is missing.
     */
    private static final Class<?> clazz = loadClass();

    @Nullable
    public static String get(String propertyKey) {

        if (clazz == null || !(ServiceRegistry.getSdkVersion() <= 26)) {
            return null;
        }

        try {
            // The static get(String) method is looked up on each call and invoked with a null
            // receiver.
            Method method = clazz.getMethod("get", String.class);
            return (String) method.invoke(null, propertyKey);
        } catch (Exception e) {
            // ignore exceptions
        }
        return null;
    }


    private static Class<?> loadClass() {
        Class<?> result = null;
        if (ServiceRegistry.getSdkVersion() <= 26) {
            try {
                result = Class.forName("android.os.SystemProperties");
            } catch (ClassNotFoundException e) {
                // ignore exceptions
            }
        }
        return result;
    }
}
