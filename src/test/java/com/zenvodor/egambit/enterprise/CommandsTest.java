package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.device.agent.DeviceAgent;
import app.device.agent.PolicySettings;
import app.model.AndroidPackage;
import app.packages.dao.PackageDao;

import com.zenvodor.egambit.enterprise.workers.RetrieveCommandsWorker;

import io.reactivex.schedulers.TestScheduler;

import java.security.KeyFactory;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.BackendStandIn;

public class CommandsTest extends WorkTest {

    /** A get_commands push: the commands are fetched and run, then their results reported. */
    private void fetchCommands() throws Exception {
        WorkManager.getInstance(context).enqueueUniqueWork("retrieve_commands_wkr", ExistingWorkPolicy.APPEND,
                new OneTimeWorkRequest.Builder(RetrieveCommandsWorker.class)
                        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build());
        run("retrieve_commands_wkr");
        run("command_result_wkr");
    }

    /** The reason the server got with the last report on this path (command/success, …). */
    private String reported(String path, long commandId) {
        List<BackendStandIn.Call> calls = backend.calls(path);
        assertTrue(path + " not called", calls.size() > 0);
        BackendStandIn.Call last = calls.get(calls.size() - 1);
        assertEquals(String.valueOf(commandId), last.query.get("commandid"));
        return last.query.get("reason");
    }

    @Test
    public void commandsRunInIdOrderThenParamsAreSent() throws Exception {
        String uid = enrol();
        backend.queueCommand(uid, 2, 6, "isolate");
        backend.queueCommand(uid, 1, 6, "unisolate");
        fetchCommands();
        assertTrue(PolicySettings.PREFS.getBoolean("ask_dns_isolation", false));
        assertEquals("", reported("command/success", 2));
        assertEquals("1 2", backend.calls("command/success").stream().map(c -> c.query.get("commandid")).collect(Collectors.joining(" ")));
        assertEquals(1, work("send_params_wkr").size());
    }

    @Test
    public void failuresAreReportedWithTheirReason() throws Exception {
        String uid = enrol();
        backend.queueCommand(uid, 5, 9, null);
        fetchCommands();
        assertEquals("Unknown command 9 (5 null)", reported("command/fail", 5));
        backend.device(uid).commands.add(new JSONObject().put("commandid", 6).put("action", "wipe"));
        fetchCommands();
        assertTrue(reported("command/fail", 6).startsWith("Invalid command: "));
        assertEquals(0, work("send_params_wkr").size());
        backend.queueCommand(uid, 7, 2, null);
        fetchCommands();
        assertTrue(reported("command/fail", 7).startsWith("Cannot execute command: "));
        ComponentName other = new ComponentName(context, "other.Admin");
        dpmShadow.setActiveAdmin(other);
        dpm.setPasswordQuality(other, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
        backend.queueCommand(uid, 8, 3, "{}");
        fetchCommands();
        assertTrue(reported("command/fail", 8).startsWith("Missing rights: java.lang.SecurityException"));
    }

    @Test
    public void wipeCommandWipesWhenTheAdminMayWipe() throws Exception {
        TestScheduler clock = clock();
        String uid = enrol();
        dpmShadow.setActiveAdmin(admin);
        backend.queueCommand(uid, 3, 1, "1");
        fetchCommands();
        assertEquals("Missing USES_POLICY_WIPE_DATA permission (not device admin?)", reported("command/fail", 3));
        dpmShadow.grantPolicy(admin, 4);
        backend.queueCommand(uid, 4, 1, "1");
        fetchCommands();
        assertEquals("1", reported("command/likelysuccess", 4));
        assertEquals(1, dpmShadow.getWipeCalledTimes());
        clock.advanceTimeBy(50, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        assertEquals("DO WIPE", ShadowToast.getTextOfLatestToast());
        run("command_result_wkr");
        assertEquals("Timeout reached", reported("command/fail", 4));
    }

    @Test
    public void resetPasswordCommandSetsTheDecryptedPasswordAndLocks() throws Exception {
        String uid = enrol();
        dpmShadow.setActiveAdmin(admin);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                        java.util.Base64.getDecoder().decode(backend.device(uid).publicKey))),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        backend.queueCommand(uid, 11, 2, java.util.Base64.getEncoder().encodeToString(rsa.doFinal("Secret-42".getBytes())));
        fetchCommands();
        assertEquals(null, reported("command/success", 11));
        assertEquals("Secret-42", dpmShadow.getLastSetPassword());
        assertTrue(context.getSystemService(KeyguardManager.class).isDeviceLocked());
    }

    @Test
    public void passwordPolicyIsAppliedAndComparedWithTheRequest() throws Exception {
        String uid = enrol();
        dpmShadow.setActiveAdmin(admin);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        backend.queueCommand(uid, 21, 3, "{\"quality\":131072,\"length\":6,\"fail_wipe\":5}");
        fetchCommands();
        assertTrue(reported("command/success", 21).startsWith("quality=131072 length=6 letter=0 (unchanged)"));
        // A screen lock the system finds too weak for the policy in force
        assertTrue(reported("command/success", 21).endsWith("// Current password does NOT comply"));
        assertEquals(6, dpm.getPasswordMinimumLength(admin));
        assertEquals(6, dpm.getMaximumFailedPasswordsForWipe(admin));
        backend.queueCommand(uid, 22, 3, "{\"length\":8}");
        fetchCommands();
        String reason = reported("command/likelysuccess", 22);
        assertTrue(reason, reason.startsWith("quality=131072 (unchanged) length=8 letter=0 (unchanged)"));
        backend.queueCommand(uid, 23, 3, "{\"quality\":65536,\"length\":8}");
        fetchCommands();
        assertEquals("Cannot apply policy: Asked quality (65536) is too weak, minimum is 131072", reported("command/fail", 23));
    }

    @Test
    public void comeAndGetConfigCommandFetchesThePolicy() throws Exception {
        String uid = enrol();
        backend.setPolicy(new JSONObject().put("notify_bruteforce_over", 7));
        backend.queueCommand(uid, 31, 4, null);
        fetchCommands();
        assertEquals(null, reported("command/success", 31));
        assertEquals(7, PolicySettings.PREFS.getInt("notify_bruteforce_over", 0));
        assertEquals(0, work("send_params_wkr").size());
    }

    @Test
    public void sendParamsCommandRescansAStoredPackageOrReportsItUninstalled() throws Exception {
        String uid = enrol();
        backend.queueCommand(uid, 41, 5, "bb22");
        fetchCommands();
        assertEquals("Application uninstalled", reported("command/success", 41));
        assertEquals("{\"hashs\":{\"bb22\":{}}}", backend.calls("apk/uninstalled").get(0).body);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.publicSourceDir = "/data/app/notes.apk";
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature("0102")});
        shadowOf(context.getPackageManager()).installPackage(info);
        AndroidPackage pkg = new AndroidPackage();
        pkg.name = info.packageName;
        pkg.hash = "aa11";
        inBackground(() -> ((PackageDao) DeviceAgent.getDatabase().getPackageDao()).insert(pkg));
        backend.queueCommand(uid, 42, 5, "aa11");
        fetchCommands();
        assertEquals(null, reported("command/success", 42));
        assertTrue(backend.calls("apk/query").get(0).body.contains("aa11"));
    }
}
