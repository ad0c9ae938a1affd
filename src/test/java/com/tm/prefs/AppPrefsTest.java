package com.tm.prefs;

import com.ixvoza.netperform.HostTestBase;
import com.ixvoza.netperform.NetPerformContext;
import com.tm.monitor.SessionStats;
import com.tm.monitor.TMCoreMediator;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * The preferences of the configuration: ids reset, the profile is saved.
 */
public class AppPrefsTest extends HostTestBase {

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
        SessionStats first = TMCoreMediator.getSessionStats();
        first.setMediaPlays(3);
        first.trimMemory();

        SessionStats second = AppPrefs.getProfileData();
        assertEquals(first.getResumeCount() + 1, second.getResumeCount());
        assertEquals(3, second.getMediaPlays());
    }
}
