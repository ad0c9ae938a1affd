package com.tm.monitor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The configuration loader's rules for keys and value types.
 */
@RunWith(RobolectricTestRunner.class)
public class TmConfigurationTest {

    @Test
    public void completeJsonLoadsEveryKey() throws Exception {
        TmConfiguration config = new TmConfiguration();
        assertTrue(config.loadJson(new JSONObject("{\"header.os\":\"android\",\"core.config.id\":42,"
                + "\"core.flag.optin.auto\":1,\"core.db.name\":\"x.db\",\"core.locations.crit.dist\":2.5,"
                + "\"core.wifi.ssid.filter\":[\"a\",\"b\"],\"core.permissions\":{},\"core.st.config\":{\"k\":3}}")));

        assertEquals(42L, config.getConfigId());
        assertTrue(config.isOptinAuto());
        assertEquals("x.db", config.getDbName());
        assertEquals(2.5, config.getCritDist(), 0);
        assertEquals("b", config.getWifiSsidFilter()[1]);
        assertEquals(3, config.getStConfig().getInt("k", 0));
    }

    @Test
    public void unknownKeysAndWrongTypesFailButTheRestLoads() throws Exception {
        TmConfiguration config = new TmConfiguration();
        assertFalse(config.loadJson(new JSONObject("{\"core.db.name\":\"y.db\",\"core.no.such\":1}")));
        assertEquals("y.db", config.getDbName());

        // Booleans come as numbers: a JSON boolean is a type error and keeps the default.
        assertFalse(config.loadJson(new JSONObject("{\"core.flag.optin.auto\":true}")));
        assertFalse(config.isOptinAuto());

        assertFalse(config.loadJson(new JSONObject("{}")));
        assertFalse(config.loadJson(null));
    }

    @Test
    public void versionAndOsChecks() throws Exception {
        TmConfiguration config = new TmConfiguration();
        config.loadJson(new JSONObject("{\"core.config.sdk.compat\":\"5.1\"}"));

        assertTrue(ConfigLoader.isValidVersion(3, config));
        assertFalse(ConfigLoader.isValidVersion(2, config));
        config.loadJson(new JSONObject("{\"core.config.sdk.compat\":\"5.2\"}"));
        assertFalse(ConfigLoader.isValidVersion(3, config));

        assertTrue(ConfigLoader.isValidOs(new JSONObject("{\"header.os\":\" Android \"}"), 2));
        assertFalse(ConfigLoader.isValidOs(new JSONObject("{\"header.os\":\"android\"}"), 1));
    }
}
