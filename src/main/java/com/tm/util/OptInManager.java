/*
 * Keeps the user's opt-in choice in AppPrefs and reports changes as event messages through
 * TMCoreMediator. The stored choice is a nullable flag that is read as three states. A separate
 * opt-in timestamp, where a negative value means none is stored, decides whether reportOptIn sends
 * anything.
 */
package com.tm.util;

import com.tm.monitor.StatsListener;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.prefs.AppPrefs;
import com.report.tools.TransmitListener;

public class OptInManager implements StatsListener
{

    private enum OptState
    {
        OPT_IN, OPT_OUT, UNKNOWN
    }

    private final int optInValue = 1;
    private final int optOutValue = 0;


    public void applyDefaultOptIn()
    {
        // Only a choice that was never stored is changed, so an explicit opt-out survives the
        // automatic default.
        if (getOptState() == OptState.UNKNOWN && TMCoreMediator.getConfig().isOptinAuto())
            optIn();
    }

    public void optIn()
    {
        // Writes only when the stored flag is null or false.
        if (!isOptedIn())
            AppPrefs.setOptInState(optInValue);
    }

    public void optOut()
    {
        // An unknown state is stored as an opt-out as well, so a later default opt-in leaves it alone.
        if (getOptState() != OptState.OPT_OUT)
            AppPrefs.setOptInState(optOutValue);
    }

    public void reportOptIn()
    {
        // report an opt in only once, as long as no opt in timestamp is stored
        if (AppPrefs.getOptInTimestamp() < 0) {
            // update timestamp
            long now = SystemStats.getCurrentTimeMillis();

            // Produces OptInOut{1|<formatted now>|<formatted 0>}, with the opt-out slot formatted
            // from 0.
            String message = buildOptInOutMessage(optInValue, now, 0L);

            TMCoreMediator.getInstance().sendEvent(message);
            AppPrefs.setOptInTimestamp(now);
        }
    }

    public void reportOptOutDefault()
    {
        reportOptOut(null);
    }

    public void reportOptOut(TransmitListener listener)
    {
        // send opt out message
        String message = buildOptInOutMessage(optOutValue, 0L, SystemStats.getCurrentTimeMillis());
        TMCoreMediator.getInstance().sendEventWithListener(message, listener);

        // Resetting the timestamp to -1 lets the next reportOptIn send a new opt-in message.
        AppPrefs.setOptInTimestamp(-1L);
    }

    private static String buildOptInOutMessage(int optInOut, long optIn, long optOut)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("OptInOut{").append(optInOut).append("|");
        sb.append(DateUtils.formatTimeWithOffset(optIn));
        sb.append("|");
        sb.append(DateUtils.formatTimeWithOffset(optOut));
        sb.append("}");
        return sb.toString();
    }

    public static boolean isOptedIn()
    {
        Boolean userHasOptedIn = AppPrefs.getOptInState();
        // A null flag, meaning nothing is stored yet, counts as not opted in.
        return userHasOptedIn != null && userHasOptedIn;
    }

    private static OptState getOptState()
    {
        Boolean userHasOptedIn = AppPrefs.getOptInState();
        if (userHasOptedIn == null)
            return OptState.UNKNOWN;
        else if (userHasOptedIn)
            return OptState.OPT_IN;
        else
            return OptState.OPT_OUT;
    }

    @Override
    public void onChanged(final int subscriberHash)
    {

    }

    @Override
    public void onChanged(final int id, final int subscriberHash)
    {
        // Any id below 724 stores the current time as the opt-in timestamp. That stops reportOptIn
        // from sending until reportOptOut resets it.
        if (id < 724)
            AppPrefs.setOptInTimestamp(SystemStats.getCurrentTimeMillis());
    }
}
