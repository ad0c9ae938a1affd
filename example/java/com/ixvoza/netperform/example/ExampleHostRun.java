package com.ixvoza.netperform.example;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import reportserver.ReportServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in report server (folder target/report-server), runs the example host under
 * Robolectric and prints what the SDK reports:
 * mvn -q test -Dtest=ExampleHostRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The device grants the install-time permissions, the user the runtime ones.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // The device is on LTE; the platform names the subtype of the network it reports.
        app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo()
                .setSubtype(TelephonyManager.NETWORK_TYPE_LTE, "LTE");
        ReportServer server = new ReportServer(8089, new File("target/report-server")).start();
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            System.out.println("report server: " + server.getMessages().length + " messages stored");
        } finally {
            server.stop();
        }
    }
}
