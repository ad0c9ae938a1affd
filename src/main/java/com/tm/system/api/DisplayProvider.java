package com.tm.system.api;

import android.support.annotation.Nullable;
import android.view.Display;

/**
 * Implemented by WindowDisplayProvider, which caches its WindowManager lookup.
 */
public interface DisplayProvider {

    /**
     * Get the default Display
     *
     * @return the default Display, or null if it is not available
     */
    @Nullable Display getDefaultDisplay();
}
