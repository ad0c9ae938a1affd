package com.tm.feedback;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.ixvoza.netperform.HostTestBase;
import com.tm.monitor.TMCoreMediator;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import reportserver.ReportServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The speed-test feedback of the configuration's feedback server, and incident tickets resolved
 * near the device's location.
 */
public class FeedbackTest extends HostTestBase {

    private static JSONObject speedFeedback(double lat, double lon) throws Exception {
        final AtomicReference<JSONObject> answer = new AtomicReference<>();
        new FeedbackRequester().requestSpeedtest(new FeedbackRequester.ResponseCallback() {
            public void onSuccess(JSONObject json) {
                answer.set(json);
            }

            public void onError() {
                answer.set(new JSONObject());
            }
        }, lat, lon, 2000);
        await(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void theFeedbackServerAnswersForTheLocationAsked() throws Exception {
        ReportServer server = startReportServer();
        Files.write(new File(server.getFolder(), "feedback/48.1_11.5.json").toPath(),
                "[{\"t\":\"d\",\"w\":12000,\"m\":5000}]".getBytes());
        startedSdk();

        JSONObject here = speedFeedback(48.1, 11.5);
        assertEquals(12000, here.getJSONArray("fbk").getJSONObject(0).getInt("w"));
    }

    private static Incident ticket(String id, double lat, int alarm) {
        Incident incident = new Incident();
        incident.setTicketId(id);
        incident.setTimestamp(System.currentTimeMillis());
        incident.setLatitude(lat);
        incident.setLongitude(11.5);
        incident.setAlarmId(alarm);
        return incident;
    }

    /**
     * Only open tickets of the alarm within 1000 m of the last location are resolved and sent to
     * the server.
     */
    @Test
    public void anAlarmResolvesTheOpenTicketsNearby() throws Exception {
        startedSdk();
        TMCoreMediator.getDataStore().storeFeedbackTickets(Arrays.asList(
                ticket("near", 48.1, 3), ticket("far", 48.2, 3), ticket("other", 48.1, 0)));
        freshCore();
        ReportServer server = startReportServer();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.105);
        here.setLongitude(11.5);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        startedSdk();

        TMCoreMediator.getWorker().getIncidentManager().resolveAlarm(3);
        await(() -> server.getMessages().length == 1);
        List<Incident> stored = new ArrayList<>();
        TMCoreMediator.getDataStore().loadFeedbackTickets(stored);
        assertEquals(1, stored.get(0).getState());
        assertEquals(0, stored.get(1).getState());
        assertEquals(0, stored.get(2).getState());
    }
}
