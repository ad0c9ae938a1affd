/*
 * Keeps a synchronized, duplicate-free list of listeners. It calls the subclass's onActivate when
 * the first listener is added, and onDeactivate when the count drops to zero or the list is
 * cleared. getListeners hands out a copy, so dispatch loops can run while other callers add or
 * remove.
 */
package com.tm.listener;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public abstract class ListenerRegistry<Listener> {
    String tag = "RO.OBSERVABLE." + getClass().getSimpleName();

    private final List<Listener> listeners = new ArrayList<Listener>();

    synchronized void addListener(Listener listener) {
        if (listener == null) {
            return;
        }
        // Checked before the add, so onActivate runs once for the first listener; a null returns
        // earlier and never activates.
        if (listenerCount() == 0) {
            onActivate();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
        if (listenerCount() == 0) {
            onDeactivate();
        }
    }

    synchronized void clearListeners() {
        listeners.clear();
        onDeactivate();
    }

    abstract void onActivate();

    abstract void onDeactivate();

    synchronized int listenerCount() {
        return listeners.size();
    }

    /**
     * @return a copy of the registered listeners to avoid {@link java.util.ConcurrentModificationException}
     */
    @NonNull
    synchronized List<Listener> getListeners() {
        return new ArrayList<Listener>(listeners);
    }
}
