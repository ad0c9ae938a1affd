package com.ixvoza.netperform.event;

/**
 * Responsible for receiving incoming {@link NetPerformEvent}.
 */
public interface NetPerformEventListener {

    /**
     * Called whenever a new, validated event is received.
     *
     * <br><b>Remarks:</b>
     * After receiving this event, rendering app specific notification messages are left to mobile application developer
     *
     * @param validatedEvent - new, validated event
     */
    void onValidatedEvent(NetPerformEvent validatedEvent);

}
