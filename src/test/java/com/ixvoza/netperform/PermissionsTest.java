package com.ixvoza.netperform;

import android.Manifest;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
    public void usageAccessWithoutItsDeclaration() throws Exception {
        startedSdk();

        assertTrue(NetPerformContext.Permissions.isUsageAccessPermissionRequired());
        assertEquals(NetPerformContext.Permissions.UsageAccessState.MISSING_MANIFEST_DECLARATION,
                NetPerformContext.Permissions.getUsageAccessState());
    }
}
