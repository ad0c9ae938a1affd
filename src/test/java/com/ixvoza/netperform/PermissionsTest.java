package com.ixvoza.netperform;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NetPerformContext.Permissions through the permission checker.
 */
public class PermissionsTest extends HostTestBase {

    @Test
    public void runtimePermissionsNotGrantedAreListed() throws Exception {
        new NetPerformContext(app, "netperform.cfg").init();

        List<String> missing = Arrays.asList(NetPerformContext.Permissions.getRequiredPermissionsNotGranted());
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE), missing);
        assertFalse(NetPerformContext.Permissions.hasRequiredPermissionsGranted());

        grantRuntimePermissions();
        assertEquals(0, NetPerformContext.Permissions.getRequiredPermissionsNotGranted().length);
        assertTrue(NetPerformContext.Permissions.hasRequiredPermissionsGranted());
    }

    @Test
    public void usageAccessDeniedWithoutItsDeclaration() throws Exception {
        startedSdk();
        assertFalse(NetPerformContext.Permissions.isUsageAccessPermissionRequired());
        assertEquals(NetPerformContext.Permissions.UsageAccessState.GRANTED,
                NetPerformContext.Permissions.getUsageAccessState());

        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        assertTrue(NetPerformContext.Permissions.isUsageAccessPermissionRequired());
        assertEquals(NetPerformContext.Permissions.UsageAccessState.MISSING_MANIFEST_DECLARATION,
                NetPerformContext.Permissions.getUsageAccessState());
    }
}
