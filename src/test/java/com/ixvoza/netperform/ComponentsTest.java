package com.ixvoza.netperform;

import android.app.job.JobParameters;
import android.content.Intent;

import com.ixvoza.netperform.runtime.NetPerformJobService;
import com.ixvoza.netperform.runtime.NetPerformService;
import com.ixvoza.netperform.runtime.RebootIntentReceiver;
import com.tm.monitor.StateMachine;
import com.tm.monitor.TMCoreMediator;
import com.tm.prefs.AppPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Android components: the service, the job service and the reboot receiver.
 */
public class ComponentsTest extends HostTestBase {

    @Test
    public void serviceActivatesOnceThePermissionsAreGranted() throws Exception {
        new NetPerformContext(app, "netperform.cfg").init();
        Robolectric.buildService(NetPerformService.class).create();
        NetPerformContext.start(null);
        assertEquals(StateMachine.State.WAITING_FOR_PERMISSIONS,
                TMCoreMediator.getStateController().getState());

        grantRuntimePermissions();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(NetPerformContext.isDataCollectionActive());
    }

    @Test
    public void aDestroyedServiceNoLongerActivates() throws Exception {
        new NetPerformContext(app, "netperform.cfg").init();
        Robolectric.buildService(NetPerformService.class).create().destroy();
        NetPerformContext.start(null);

        grantRuntimePermissions();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(StateMachine.State.WAITING_FOR_PERMISSIONS,
                TMCoreMediator.getStateController().getState());
    }

    @Test
    public void rebootIsCountedAndStartsTheService() throws Exception {
        startedSdk();
        shadowOf(app).clearStartedServices();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(RebootIntentReceiver.class.getName(), app.getPackageManager()
                .queryBroadcastReceivers(boot.setPackage(app.getPackageName()), 0).get(0).activityInfo.name);

        new RebootIntentReceiver().onReceive(app, boot);

        assertEquals(1, AppPrefs.getRebootCount());
        assertEquals(NetPerformService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void jobServiceNotifiesItsListeners() throws Exception {
        startedSdk();
        final CountDownLatch started = new CountDownLatch(1);
        NetPerformJobService.JobServiceListener listener = new NetPerformJobService.JobServiceListener() {
            public void onStartJob(JobParameters params) { started.countDown(); }
            public void onStopJob(JobParameters params) { }
        };
        NetPerformJobService.registerListener(listener);
        try {
            assertTrue(Robolectric.buildService(NetPerformJobService.class).create().get().onStartJob(null));
            assertTrue(started.await(5, TimeUnit.SECONDS));
        } finally {
            NetPerformJobService.unregisterListener(listener);
        }
    }
}
