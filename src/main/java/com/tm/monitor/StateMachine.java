/*
 * Table-driven state machine. Each StateNode maps events to target nodes, and handleEvent follows
 * that map under the machine's lock, telling listeners of exit then entry, or of no transition
 * when the current state has none for the event. Listeners sit in a synchronized list that is
 * copied before each notification, so a callback may add or remove listeners, itself included.
 * create builds the fixed table, starting at UNKNOWN.
 */
package com.tm.monitor;

import android.support.annotation.NonNull;

import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State machine for the monitor's activation state. Registered listeners are notified when a
 * state is left or entered, or when an event has no transition from the current state.
 */
public class StateMachine {

  public enum State {
      UNKNOWN,
      WAITING_FOR_PERMISSIONS,
      ACTIVE,
      INACTIVE,
      HEARTBEAT,
  }

  public enum Event {
      NO_PERMISSIONS,
      ACTIVATE,
      DEACTIVATE,
      HEARTBEAT,
  }

  /**
   * Set only by Builder.build; machines must come from create or the Builder, since getState and
   * handleEvent dereference it.
   */
  private StateNode currentNode;

  private final List<StateListener> listeners =
      Collections.synchronizedList(new ArrayList<StateListener>());

  public interface StateListener {
      void onEnter(State state);
      void onExit(State state);
      void onNoTransition();
  }

  public StateMachine() {
  }

  public StateMachine.State getState() {
      return currentNode.getState();
  }

  /**
   * Synchronized, so transitions are serialized and listeners run on the calling thread while the
   * lock is held. A self-transition such as HEARTBEAT on HEARTBEAT still fires exit and enter for
   * the same state.
   */
  public synchronized void handleEvent(Event event) {
      Logger.logInfo("StateMachine", "EVENT: " + event.name());
      StateNode nextNode = currentNode.getTarget(event);
      if (nextNode == null) {
          notifyNoTransition();
          Logger.logInfo("StateMachine",
                  "invalid transition, current state: " + currentNode.getState().name());
      } else {
          Logger.logInfo("StateMachine",
                  currentNode.getState().name() + " --> " + nextNode.getState().name());
          notifyExit(currentNode.state);
          currentNode = nextNode;
          notifyEnter(nextNode.state);
      }
  }

  private void notifyEnter(State state) {
      for (StateListener listener : copyListeners()) {
          listener.onEnter(state);
      }
  }

  private void notifyExit(State state) {
      for (StateListener listener : copyListeners()) {
          listener.onExit(state);
      }
  }

  private void notifyNoTransition() {
      for (StateListener listener : copyListeners()) {
          listener.onNoTransition();
      }
  }

  /**
   * The copy is taken under the list's own lock, as iterating a synchronized list requires.
   * Iterating the copy lets a listener remove itself during a callback without a
   * ConcurrentModificationException.
   */
  private List<StateListener> copyListeners() {
      final List<StateListener> listeners;
      synchronized (this.listeners) {
          listeners = new ArrayList<StateListener>(this.listeners);
      }
      return listeners;
  }

  void addListener(@NonNull StateListener listener) {
      listeners.add(listener);
  }

  void removeListener(@NonNull StateListener listener) {
      listeners.remove(listener);
  }

  /**
   * Holds at most one target per event; a later addTransition for the same event replaces the
   * earlier one.
   */
  static final class StateNode {

    private final Map<Event, StateNode> transitions;
    private final State state;

    StateNode(State initial) {
        this.state = initial;
        this.transitions = new HashMap<>();
    }

    public State getState() {
        return state;
    }

    StateNode getTarget(Event event) {
        return transitions.get(event);
    }

    void addTransition(Event event, StateNode target) {
        transitions.put(event, target);
    }
  }

  /**
   * The nodes map keeps one shared StateNode per State, so transitions from separate calls link
   * the same node objects. The constructor's listener is registered at build time.
   */
  static final class Builder {

      private final Map<State, StateNode> nodes;
      private final StateNode initialNode;
      private StateListener listener;

      Builder(State initial, @NonNull StateListener listener) {
          nodes = new HashMap<>();

          initialNode = new StateNode(initial);
          nodes.put(initial, initialNode);
          this.listener = listener;
      }

      StateMachine build() {
          final StateMachine machine = new StateMachine();
          machine.currentNode = initialNode;
          machine.listeners.add(listener);
          return machine;
      }

      /**
       * Creates a node the first time a state is seen, whether as source or target.
       */
      Builder addTransition(State from, Event event, State to) {
          StateNode fromNode = nodes.get(from);
          if (fromNode == null) {
              fromNode = new StateNode(from);
              nodes.put(from, fromNode);
          }

          StateNode toNode = nodes.get(to);
          if (toNode == null) {
              toNode = new StateNode(to);
              nodes.put(to, toNode);
          }

          fromNode.addTransition(event, toNode);
          return this;
      }
  }

  /**
   * In this table every state handles all four events except two combinations: DEACTIVATE in
   * INACTIVE and ACTIVATE in ACTIVE. Both reach onNoTransition. For example, HEARTBEAT moves
   * ACTIVE to HEARTBEAT.
   */
  static StateMachine create(@NonNull StateListener listener) {
      return new Builder(State.UNKNOWN, listener)
              .addTransition(State.UNKNOWN, Event.NO_PERMISSIONS, State.WAITING_FOR_PERMISSIONS)
              .addTransition(State.UNKNOWN, Event.ACTIVATE, State.ACTIVE)
              .addTransition(State.UNKNOWN, Event.DEACTIVATE, State.INACTIVE)
              .addTransition(State.UNKNOWN, Event.HEARTBEAT, State.HEARTBEAT)
              .addTransition(State.WAITING_FOR_PERMISSIONS, Event.ACTIVATE, State.ACTIVE)
              .addTransition(State.WAITING_FOR_PERMISSIONS, Event.NO_PERMISSIONS, State.WAITING_FOR_PERMISSIONS)
              .addTransition(State.WAITING_FOR_PERMISSIONS, Event.DEACTIVATE, State.INACTIVE)
              .addTransition(State.WAITING_FOR_PERMISSIONS, Event.HEARTBEAT, State.HEARTBEAT)
              .addTransition(State.INACTIVE, Event.ACTIVATE, State.ACTIVE)
              .addTransition(State.INACTIVE, Event.NO_PERMISSIONS, State.WAITING_FOR_PERMISSIONS)
              .addTransition(State.INACTIVE, Event.HEARTBEAT, State.HEARTBEAT)
              .addTransition(State.ACTIVE, Event.DEACTIVATE, State.INACTIVE)
              .addTransition(State.ACTIVE, Event.NO_PERMISSIONS, State.WAITING_FOR_PERMISSIONS)
              .addTransition(State.ACTIVE, Event.HEARTBEAT, State.HEARTBEAT)
              .addTransition(State.HEARTBEAT, Event.DEACTIVATE, State.INACTIVE)
              .addTransition(State.HEARTBEAT, Event.NO_PERMISSIONS, State.WAITING_FOR_PERMISSIONS)
              .addTransition(State.HEARTBEAT, Event.ACTIVATE, State.ACTIVE)
              .addTransition(State.HEARTBEAT, Event.HEARTBEAT, State.HEARTBEAT)
              .build();
  }
}
