/*
 * Looks up a Display by id through DisplayManager. The manager is only fetched from JELLY_BEAN_MR1
 * on and then cached. Below that level, or when the lookup yields null, getDisplay returns null.
 */
package com.tm.platform;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

import com.tm.system.api.DisplayByIdProvider;

/**
 * Implementation of {@link DisplayByIdProvider} for {@link ServiceRegistry}
 */
public class DisplayManagerImpl implements DisplayByIdProvider {
    private Context context;
    private DisplayManager displayManager;

    DisplayManagerImpl(Context context) {
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private DisplayManager getDisplayManager() {
        // The SDK check keeps the lookup from running on older levels, so the field stays null
        // there.
        if (displayManager == null && ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        }

        return displayManager;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public Display getDisplay(int displayId) {
        if (getDisplayManager() != null) {
            // On a supported level, an id with no matching display also comes back as null from
            // the platform.
            return displayManager.getDisplay(displayId);
        }

        return null;
    }
}
