/*
 * One-shot bridge from state-machine callbacks to an external state listener. The first state
 * entered is mapped to a started, stopped or error callback and posted to the main executor. The
 * adapter then removes itself from the controller; a rejected event also removes it. Exits are
 * ignored.
 */
package com.tm.monitor;

import android.support.annotation.NonNull;

import com.tm.thread.ThreadPools;
import com.ixvoza.netperform.NetPerformStateListener;

/**
 * Reports the state entered by the state machine to a {@link NetPerformStateListener} and
 * unregisters itself after the first transition attempt.
 * {@link #notifyListener}
 */
class StateListenerAdapter implements StateMachine.StateListener {

    private final StateController controller;

    @NonNull
    private final NetPerformStateListener listener;

    StateListenerAdapter(StateController controller,
                         @NonNull NetPerformStateListener listener) {
        this.controller = controller;
        this.listener = listener;
    }

    @Override
    public void onEnter(StateMachine.State state) {
        notifyListener(state);
        // Removal right after scheduling means the outer listener hears at most one state.
        controller.removeListener(this);
    }

    @Override
    public void onExit(StateMachine.State state) {
    }

    @Override
    public void onNoTransition() {
        // A rejected event removes the adapter without any callback to the outer listener.
        controller.removeListener(this);
    }

    private void notifyListener(final StateMachine.State state) {
        ThreadPools.getMainExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                // UNKNOWN matches no case, so entering it produces no callback.
                switch (state) {
                    case ACTIVE:
                        listener.onStarted();
                        break;
                    case INACTIVE:
                        listener.onStopped();
                        break;
                    case WAITING_FOR_PERMISSIONS:
                        listener.onError(NetPerformStateListener.Error.MISSING_PERMISSIONS);
                        break;
                    case HEARTBEAT:
                        // Entering HEARTBEAT is reported as a remote deactivation error rather
                        // than as started.
                        listener.onError(NetPerformStateListener.Error.DEACTIVATED_REMOTELY);
                        break;
                }
            }
        });
    }
}
