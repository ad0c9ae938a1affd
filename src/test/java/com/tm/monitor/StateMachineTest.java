package com.tm.monitor;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The activation state machine's transitions and its notifications.
 */
public class StateMachineTest {

    private final List<String> calls = new ArrayList<>();

    private final StateMachine machine = StateMachine.create(new StateMachine.StateListener() {
        public void onEnter(StateMachine.State state) { calls.add("enter " + state); }
        public void onExit(StateMachine.State state) { calls.add("exit " + state); }
        public void onNoTransition() { calls.add("none"); }
    });

    @Test
    public void eventsMoveBetweenStates() {
        machine.handleEvent(StateMachine.Event.NO_PERMISSIONS);
        machine.handleEvent(StateMachine.Event.ACTIVATE);
        machine.handleEvent(StateMachine.Event.HEARTBEAT);
        machine.handleEvent(StateMachine.Event.DEACTIVATE);

        assertEquals(StateMachine.State.INACTIVE, machine.getState());
        assertEquals("[exit UNKNOWN, enter WAITING_FOR_PERMISSIONS, exit WAITING_FOR_PERMISSIONS, enter ACTIVE, "
                + "exit ACTIVE, enter HEARTBEAT, exit HEARTBEAT, enter INACTIVE]", calls.toString());
    }

    @Test
    public void eventWithoutTransitionKeepsTheState() {
        machine.handleEvent(StateMachine.Event.ACTIVATE);
        calls.clear();

        machine.handleEvent(StateMachine.Event.ACTIVATE);
        machine.handleEvent(StateMachine.Event.DEACTIVATE);
        machine.handleEvent(StateMachine.Event.DEACTIVATE);

        assertEquals(StateMachine.State.INACTIVE, machine.getState());
        assertEquals("[none, exit ACTIVE, enter INACTIVE, none]", calls.toString());
    }
}
