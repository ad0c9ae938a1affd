package com.tm.prefs;

import com.ixvoza.netperform.HostTestBase;
import com.ixvoza.netperform.NetPerformContext;
import com.tm.monitor.SessionStats;
import com.tm.monitor.TMCoreMediator;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The preferences file that the configuration names: values round trip, ids reset.
 */
public class AppPrefsTest extends HostTestBase {

    @Test
    public void valuesRoundTripInTheConfiguredFile() throws Exception {
        new NetPerformContext(app, "netperform.cfg");

        Prefs.putInt("i", 7);
        Prefs.putLong("l", 1L << 40);
        Prefs.putBoolean("b", true);
        Prefs.putEncodedString("s", "text");

        assertEquals(7, Prefs.getInt("i", 0));
        assertEquals(1L << 40, Prefs.getLong("l", 0));
        assertTrue(Prefs.getBoolean("b", false));
        assertEquals("text", Prefs.getDecodedString("s", ""));
        assertEquals(7, app.getSharedPreferences(TMCoreMediator.getConfig().getLocalPrefsName(), 0).getInt("i", 0));
    }

    @Test
    public void resetDrawsNewRandomIds() throws Exception {
        new NetPerformContext(app, "netperform.cfg");
        String id = AppPrefs.getRandomId2();
        assertEquals(16, id.length());

        AppPrefs.resetRandomIds();
        assertNotEquals(id, AppPrefs.getRandomId2());
    }

    @Test
    public void profileCountsResumesAndIsSaved() throws Exception {
        new NetPerformContext(app, "netperform.cfg");
        SessionStats first = TMCoreMediator.getSettings();
        first.setMediaPlays(3);
        first.trimMemory();

        SessionStats second = AppPrefs.getProfileData();
        assertEquals(first.getResumeCount() + 1, second.getResumeCount());
        assertEquals(3, second.getMediaPlays());
    }
}
