package com.ixvoza.netperform.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformStateListener;

/**
 * The example host: starts the SDK from its configuration asset and logs what the SDK reports.
 */
public class MainActivity extends Activity {

    static final String TAG = "NetPerformExample";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            NetPerformContext netPerform = new NetPerformContext(this, "netperform.cfg");
            netPerform.init();
            NetPerformContext.start(new NetPerformStateListener() {
                @Override
                public void onStarted() {
                    report("onStarted");
                    upload();
                }

                @Override
                public void onStopped() {
                    report("onStopped");
                }

                @Override
                public void onPersonalizedStarted() {
                    report("onPersonalizedStarted");
                }

                @Override
                public void onPersonalizedStopped() {
                    report("onPersonalizedStopped");
                }

                @Override
                public void onPersonalizationUpdated() {
                    report("onPersonalizationUpdated");
                }

                @Override
                public void onError(Error error) {
                    report("onError " + error);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "NetPerform could not start", e);
        }
    }

    /**
     * Uploads the measurements once and logs how it went.
     */
    void upload() {
        NetPerformContext.uploadMeasurements(new NetPerformContext.MessageTransmissionListener() {
            @Override
            public void onTransmissionSuccess() {
                Log.i(TAG, "upload: onTransmissionSuccess");
            }

            @Override
            public void onTransmissionSkipped(long remainingIdleTimeMs) {
                Log.i(TAG, "upload: onTransmissionSkipped " + remainingIdleTimeMs + " ms");
            }

            @Override
            public void onTransmissionFailed(NetPerformContext.TransmissionFailedReason reason, String message) {
                Log.i(TAG, "upload: onTransmissionFailed " + reason + " " + message);
            }
        });
    }

    void report(String callback) {
        Log.i(TAG, callback);
        Log.i(TAG, "isOptedIn() = " + NetPerformContext.isOptedIn());
        Log.i(TAG, "isDataCollectionActive() = " + NetPerformContext.isDataCollectionActive());
        Log.i(TAG, "isUsingProductionConfig() = " + NetPerformContext.isUsingProductionConfig());
        Log.i(TAG, "getUserID() = " + NetPerformContext.getUserID());
    }
}
