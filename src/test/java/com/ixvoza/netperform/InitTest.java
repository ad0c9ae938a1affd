package com.ixvoza.netperform;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.ixvoza.netperform.runtime.NetPerformService;
import com.tm.util.SdkInitializer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * init(): the declaration checks, then the service started and bound; developer logging.
 */
public class InitTest extends HostTestBase {

    @Test
    public void initStartsAndBindsTheService() throws Exception {
        startedSdk();

        ComponentName service = new ComponentName(app, NetPerformService.class);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service, started.getComponent());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void missingServiceDeclarationIsRefused() throws Exception {
        NetPerformContext context = new NetPerformContext(app, "netperform.cfg");
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
        info.services = new ServiceInfo[0];
        shadowOf(app.getPackageManager()).installPackage(info);
        try {
            context.init();
            fail();
        } catch (NetPerformException expected) {
            assertTrue(expected.getMessage().startsWith("Missing service declaration(s)"));
        }
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());
    }

    @Test
    public void missingPermissionDeclarationIsRefused() throws Exception {
        NetPerformContext context = new NetPerformContext(app, "netperform.cfg");
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
        info.requestedPermissions = new String[]{"android.permission.INTERNET"};
        shadowOf(app.getPackageManager()).installPackage(info);
        try {
            context.init();
            fail();
        } catch (NetPerformException expected) {
            assertTrue(expected.getMessage().startsWith("Missing permission declaration(s)"));
        }
    }

    @Test
    public void developerLoggingNeedsADebuggableApp() throws Exception {
        NetPerformContext context = startedSdk();
        context.enableDeveloperLogging(true);
        assertFalse(SdkInitializer.isEnabled());

        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        context.enableDeveloperLogging(true);
        assertTrue(SdkInitializer.isEnabled());
        context.enableDeveloperLogging(false);
        assertFalse(SdkInitializer.isEnabled());
    }
}
