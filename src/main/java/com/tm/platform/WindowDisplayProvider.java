/*
 * Supplies the default Display through DisplayProvider. The WindowManager is looked up from the
 * given context on first use and cached, and getDefaultDisplay returns null while no manager is
 * available. Unlike the Wi-Fi wrapper, it uses the context itself, not the application context.
 */
package com.tm.platform;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.WindowManager;

import com.tm.system.api.DisplayProvider;

public class WindowDisplayProvider implements DisplayProvider {

    private WindowManager windowManager;
    private Context context;

    WindowDisplayProvider(Context context) {
        this.context = context;
    }

    private WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    @Override
    public @Nullable Display getDefaultDisplay() {
        return getWindowManager() != null ? windowManager.getDefaultDisplay() : null;
    }

}
