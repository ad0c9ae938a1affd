package com.ixvoza.netperform;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Reading and resetting the user ID.
 */
public class UserIdTest extends HostTestBase {

    static class Recorder implements NetPerformContext.UserIdChangeListener {
        final List<String> calls = new ArrayList<>();

        public void onUserIDChanged(String userId) { calls.add(userId); }
        public void onError(Error error) { calls.add(error.name()); }
    }

    @Test
    public void resetGivesANewId() throws Exception {
        startedSdk();
        NetPerformContext.start(null);
        String before = NetPerformContext.getUserID();
        assertNotNull(before);

        final Recorder recorder = new Recorder();
        NetPerformContext.resetUserId(recorder);
        await(() -> !recorder.calls.isEmpty());

        String after = recorder.calls.get(0);
        assertNotEquals(before, after);
        assertEquals(after, NetPerformContext.getUserID());
    }

    @Test
    public void resetWhileInactiveFails() throws Exception {
        startedSdk();
        Recorder recorder = new Recorder();

        NetPerformContext.resetUserId(recorder);
        assertEquals("[INACTIVE]", recorder.calls.toString());
        assertFalse(NetPerformContext.resetUserID(new NetPerformContext.ResetUserIDListener() {
            public void onUserIDChanged(String userId) { fail(); }
            public void onResetFailed() { fail(); }
        }));
        try {
            NetPerformContext.resetUserId(null);
            fail();
        } catch (NetPerformException expected) {
            assertTrue(expected.getMessage().contains("must not be null"));
        }
    }

    @Test
    public void deprecatedResetRegistersWhileActive() throws Exception {
        startedSdk();
        NetPerformContext.start(null);
        final List<String> ids = new ArrayList<>();

        assertTrue(NetPerformContext.resetUserID(new NetPerformContext.ResetUserIDListener() {
            public void onUserIDChanged(String userId) { ids.add(userId); }
            public void onResetFailed() { fail(); }
        }));
        await(() -> !ids.isEmpty());
        assertEquals(ids.get(0), NetPerformContext.getUserID());
    }
}
