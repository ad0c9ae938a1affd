/*
 * Looks up a Display by id; the result may be null.
 */
package com.tm.system.api;

import android.support.annotation.Nullable;
import android.view.Display;

public interface DisplayByIdProvider {

    @Nullable Display getDisplay(int id);
}
