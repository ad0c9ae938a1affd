package com.tm.platform;

/**
 * Implementation of {@link com.tm.system.api.IntProvider} for {@link ServiceRegistry} that
 * provides the SDK version
 */
public class SdkVersionProvider implements com.tm.system.api.IntProvider {

    /**
     * Gives the device API level. Every version gate reads it through
     * ServiceRegistry.getSdkVersion.
     */
    @Override
    public int getValue() {
        return android.os.Build.VERSION.SDK_INT;
    }
}
