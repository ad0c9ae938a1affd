/*
 * Saves a call ticket's mode, task id and init time to app preferences under three keys and reads
 * them back, where saving a null ticket removes all three.
 */
package com.tm.autotest;

import com.tm.prefs.AppPrefs;
import com.tm.prefs.PrefsEditor;

public class CallTicket {
    public enum TicketMode {
        MANUAL, AUTOMATIC
    }

    public TicketMode ticketMode = TicketMode.MANUAL;
    public long taskId = 0;
    public long taskInitTime = 0;

    public static void saveTicket(CallTicket cr) {
        PrefsEditor editor = new PrefsEditor();
        if(cr != null) {
            editor.putInt("CALL_TICKET_TYPE", cr.ticketMode.ordinal());
            editor.putLong("CALL_TICKET_TASK_ID", cr.taskId);
            editor.putLong("CALL_TICKET_TASK_INIT", cr.taskInitTime);
        } else {
            editor.removeKey("CALL_TICKET_TASK_ID");
            editor.removeKey("CALL_TICKET_TYPE");
            editor.removeKey("CALL_TICKET_TASK_INIT");
        }
        editor.commit();
    }

    public static CallTicket loadTicket() {
        int ticketType = AppPrefs.getInt("CALL_TICKET_TYPE",-1);
        long taskId = AppPrefs.getLong("CALL_TICKET_TASK_ID",-1);
        long taskInit = AppPrefs.getLong("CALL_TICKET_TASK_INIT", -1);
        // Any of the three missing, read as -1, means no ticket, so a ticket saved with a taskId
        // or taskInitTime of -1 loads back as null.
        if(ticketType != -1 && taskId != -1 && taskInit != -1) {
            CallTicket ticket = new CallTicket();
            // The mode is stored as its ordinal, so 0 is MANUAL and 1 is AUTOMATIC.
            ticket.ticketMode = TicketMode.values()[ticketType];
            ticket.taskId = taskId;
            ticket.taskInitTime = taskInit;
            return ticket;
        } else {
            return null;
        }
    }

}
