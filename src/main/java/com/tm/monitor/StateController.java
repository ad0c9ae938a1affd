/*
 * Chooses which event the state machine receives. ACTIVATE and HEARTBEAT requests are re-evaluated
 * from opt-in status, required permissions and the stored heartbeat preference. DEACTIVATE and
 * NO_PERMISSIONS pass straight through.
 */
package com.tm.monitor;

import android.support.annotation.NonNull;

import com.tm.prefs.AppPrefs;
import com.tm.util.OptInManager;

/**
 * Decides which event is fed to the state machine when an update is requested, based on the
 * opt-in state, the permissions and the heartbeat setting.
 */
public class StateController {

  /**
   * Static, so each new controller replaces the machine, and its listeners, for all instances.
   */
  private static StateMachine machine;

  StateController(@NonNull StateMachine.StateListener listener) {
      machine = StateMachine.create(listener);
  }

  public void updateState(@NonNull StateMachine.Event event) {
      com.tm.util.Logger.logForClass(getClass(), "updateState:" + event.name());
      switch(event) {
          case ACTIVATE:
              evaluateState();
              break;
          case DEACTIVATE:
              machine.handleEvent(StateMachine.Event.DEACTIVATE);
              break;
          case NO_PERMISSIONS:
              machine.handleEvent(StateMachine.Event.NO_PERMISSIONS);
              break;
          case HEARTBEAT:
              evaluateState();
              break;
      }
  }

  /**
   * Precedence: not opted in gives DEACTIVATE; opted in without permissions gives NO_PERMISSIONS;
   * otherwise the heartbeat preference picks HEARTBEAT over ACTIVATE. So an activate request can
   * end in the HEARTBEAT state.
   */
  private void evaluateState() {
      if (isDeviceActive()) {
          if (hasPermissions()) {
              if (isHeartbeatEnabled()) {
                  machine.handleEvent(StateMachine.Event.HEARTBEAT);
              } else {
                  machine.handleEvent(StateMachine.Event.ACTIVATE);
              }
          } else {
              machine.handleEvent(StateMachine.Event.NO_PERMISSIONS);
          }

      } else {
          machine.handleEvent(StateMachine.Event.DEACTIVATE);
      }
  }

  private boolean isHeartbeatEnabled() {
      return AppPrefs.getHeartBeatState();
  }

  private boolean hasPermissions() {
      return TMCoreMediator.getPermissionChecker().hasRequiredPermissions();
  }

  private boolean isDeviceActive() {
      return OptInManager.isOptedIn();
  }

  public void activate() {
      updateState(StateMachine.Event.ACTIVATE);
  }

  public void deactivate() {
      updateState(StateMachine.Event.DEACTIVATE);
  }

  public void sendHeartbeat() {
      updateState(StateMachine.Event.HEARTBEAT);
  }

  public void resume() {
      updateState(StateMachine.Event.ACTIVATE);
  }

  public StateMachine.State getState() {
      return machine.getState();
  }

  /**
   * WAITING_FOR_PERMISSIONS and HEARTBEAT count as active; only UNKNOWN and INACTIVE do not.
   */
  public boolean isActive() {
      return machine.getState() == StateMachine.State.ACTIVE ||
              machine.getState() == StateMachine.State.WAITING_FOR_PERMISSIONS ||
              machine.getState() == StateMachine.State.HEARTBEAT;
  }

  public void addListener(StateMachine.StateListener listener) {
      machine.addListener(listener);
  }

  public void removeListener(StateMachine.StateListener listener) {
      machine.removeListener(listener);
  }
}
