package com.zenvodor.egambit.enterprise;

import android.content.Context;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.core.BaseApplication;
import app.device.agent.DeviceAgent;
import app.device.agent.PolicySettings;
import app.device.agent.RsaKeyHelper;

import com.zenvodor.egambit.enterprise.services.ForegroundService;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.BackendStandIn;
import standin.DnsStandIn;

/**
 * Base of the app's tests: the app as Robolectric starts it, the two stand-ins, the backup-DNS
 * setting pointed at the DNS stand-in, and WorkManager's synchronous test driver.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Context context;
    protected BackendStandIn backend;
    protected DnsStandIn dns;

    @Before
    public void startStandIns() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The app's statics outlive a test (one sandbox): the agent and service of an earlier test
        // are dropped here and after each test, so each test (and the next) has its own database,
        // stores and package manager.
        DeviceAgent.instance = null;
        BaseApplication.components = DeviceAgent.getInstance();
        ForegroundService.instance = null;
        backend = BackendStandIn.start();
        dns = DnsStandIn.start();
        // PolicySettings.PREFS is the first test's store, also an app static: it starts each test empty.
        PolicySettings.PREFS.edit().clear().putString("backup_dns_servers", dns.address()).commit();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).setExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void stopStandIns() {
        WorkManagerImpl.getInstance(context).getWorkDatabase().close();
        DeviceAgent.instance = null;
        dns.stop();
        backend.stop();
    }

    /** Leaves the device enrolled with the backend stand-in, as sign-in does; returns its uid. */
    protected String enrol() {
        String uid = UUID.randomUUID().toString();
        String token = backend.enrol(uid, "user@example.com", RsaKeyHelper.generateAndStoreKeys());
        DeviceAgent.getInstance().saveSettings(uid, "user@example.com", token, backend.baseUrl());
        return uid;
    }

    /** Runs the main looper until the condition holds (the app's Rx chains run on other threads). */
    protected void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Runs a database call off the main thread, where Room allows it. */
    protected <T> T inBackground(Callable<T> call) {
        return Single.fromCallable(call).subscribeOn(Schedulers.io()).blockingGet();
    }
}
