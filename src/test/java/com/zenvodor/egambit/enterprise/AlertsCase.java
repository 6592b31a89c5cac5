package com.zenvodor.egambit.enterprise;

import app.core.BaseApplication;
import app.device.agent.DeviceAgent;
import app.device.agent.PolicySettings;

import com.zenvodor.egambit.enterprise.services.ForegroundService;

import org.junit.Before;

/** Base of the alerts/VPN/session tests: app statics outlive a test under Robolectric. */
public abstract class AlertsCase extends AppTest {

    @Before
    public void freshAgent() {
        DeviceAgent.instance = null;
        BaseApplication.preferences = DeviceAgent.getInstance();
        ForegroundService.instance = null;
        PolicySettings.PREFS.edit().clear().putString("backup_dns_servers", dns.address()).commit();
    }
}
