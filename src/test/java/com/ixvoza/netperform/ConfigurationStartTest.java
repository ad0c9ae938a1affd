package com.ixvoza.netperform;

import com.tm.monitor.TMCoreMediator;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * Initialisation from a configuration asset and from an environment.
 */
public class ConfigurationStartTest extends HostTestBase {

    @Test
    public void goodAssetInitialisesTheCore() throws Exception {
        new NetPerformContext(app, "netperform.cfg");

        assertNotNull(TMCoreMediator.getInstance());
        assertEquals("http://127.0.0.1:8089", TMCoreMediator.getConfig().getLz01());
        assertEquals(1L, TMCoreMediator.getConfig().getConfigId());
        assertFalse(NetPerformContext.isUsingProductionConfig());
    }

    @Test
    public void invalidAssetsAreRefused() throws Exception {
        for (String asset : new String[]{"wrong_os.cfg", "old_version.cfg", "no_sdk_compat.cfg", "unknown_key.cfg"}) {
            try {
                new NetPerformContext(app, asset);
                fail(asset + " was accepted");
            } catch (NetPerformException expected) {
                assertNull(TMCoreMediator.getInstance());
            }
        }
    }

    @Test
    public void productionRefusesAnUnlistedPackage() throws Exception {
        try {
            new NetPerformContext(app, NetPerformContext.NetPerformEnvironment.PRODUCTION);
            fail();
        } catch (NetPerformException expected) {
            assertNull(TMCoreMediator.getInstance());
        }
    }

    @Test
    public void preProductionTakesTheBuiltInConfiguration() throws Exception {
        new NetPerformContext(app, NetPerformContext.NetPerformEnvironment.PRE_PRODUCTION);

        assertNotNull(TMCoreMediator.getInstance());
        assertFalse(NetPerformContext.isUsingProductionConfig());
    }
}
