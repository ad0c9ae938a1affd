package com.ixvoza.netperform;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tm.monitor.StateMachine;
import com.tm.monitor.TMCoreMediator;
import com.tm.prefs.AppPrefs;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * start and stop: opt-in, the state machine and the listener callbacks on the main thread.
 */
public class StartStopTest extends HostTestBase {

    static class Recorder implements NetPerformStateListener {
        final List<String> calls = new ArrayList<>();

        private void record(String call) {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            calls.add(call);
        }

        public void onStarted() { record("onStarted"); }
        public void onStopped() { record("onStopped"); }
        public void onPersonalizedStarted() { record("onPersonalizedStarted"); }
        public void onPersonalizedStopped() { record("onPersonalizedStopped"); }
        public void onPersonalizationUpdated() { record("onPersonalizationUpdated"); }
        public void onError(Error error) { record("onError " + error); }
    }

    @Test
    public void startThenStop() throws Exception {
        startedSdk();
        final Recorder recorder = new Recorder();

        NetPerformContext.start(recorder);
        await(() -> recorder.calls.contains("onStarted"));
        assertTrue(NetPerformContext.isOptedIn());
        assertTrue(NetPerformContext.isDataCollectionActive());
        assertFalse(NetPerformContext.isDisabledRemotely());

        NetPerformContext.stop(recorder);
        await(() -> recorder.calls.contains("onStopped"));
        assertFalse(NetPerformContext.isOptedIn());
        assertFalse(NetPerformContext.isDataCollectionActive());
    }

    @Test
    public void alreadyStartedAnswersAtOnce() throws Exception {
        startedSdk();
        NetPerformContext.start(null);
        assertTrue(NetPerformContext.isDataCollectionActive());

        Recorder recorder = new Recorder();
        NetPerformContext.start(recorder);
        assertEquals("[onStarted]", recorder.calls.toString());
    }

    @Test
    public void missingPermissionsWaitForThem() throws Exception {
        new NetPerformContext(app, "netperform.cfg").init();
        final Recorder recorder = new Recorder();

        NetPerformContext.start(recorder);
        await(() -> !recorder.calls.isEmpty());
        assertEquals("[onError MISSING_PERMISSIONS]", recorder.calls.toString());
        assertEquals(StateMachine.State.WAITING_FOR_PERMISSIONS,
                TMCoreMediator.getStateController().getState());
        assertTrue(NetPerformContext.isOptedIn());
    }

    private static HttpServer messageServer(final List<String> bodies) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/Services/StoreMessage/PostPlain", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            bodies.add(body.toString("UTF-8"));
            byte[] reply = ("{\"status\":100,\"length\":" + body.size() + "}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void optInAndOptOutAreReportedToTheMessageServer() throws Exception {
        final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
        HttpServer server = messageServer(bodies);
        try {
            startedSdk();
            NetPerformContext.start(null);
            await(() -> bodies.size() == 1);
            NetPerformContext.stop(null);
            await(() -> bodies.size() == 2);
            assertTrue(bodies.get(0).startsWith("payload="));
            assertEquals(0, TMCoreMediator.getDataStore().countTxMessages());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aReportTheServerMissedIsKeptAndSentLater() throws Exception {
        startedSdk();
        NetPerformContext.start(null);
        await(() -> TMCoreMediator.getDataStore().countTxMessages() == 1);

        final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
        HttpServer server = messageServer(bodies);
        try {
            NetPerformContext.stop(null);
            await(() -> bodies.size() == 2 && TMCoreMediator.getDataStore().countTxMessages() == 0);
        } finally {
            server.stop(0);
        }
    }

    /**
     * The user's stop is stored as an opt-out even before any start, so a default opt-in later
     * leaves it alone.
     */
    @Test
    public void aStopBeforeAnyStartStoresTheOptOut() throws Exception {
        startedSdk();
        assertNull(AppPrefs.getOptInState());

        NetPerformContext.stop(null);
        assertEquals(Boolean.FALSE, AppPrefs.getOptInState());
    }
}
