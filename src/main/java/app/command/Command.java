package app.command;

import android.content.Context;
import android.util.Log;

import app.core.BaseApplication;
import app.util.StringBuilderFactory;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.zenvodor.egambit.enterprise.workers.CommandResultWorker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server command with its action code, its id and an optional string argument whose meaning
 * depends on the subclass.
 */
public abstract class Command implements Comparable {
    public int action;
    public long commandId;
    public String data;

    public static class UnknownCommandException extends Exception {
        public UnknownCommandException(long commandId, int action, String data) {
            super(StringBuilderFactory.appendDetails(new StringBuilder().append("Unknown command: ").append(commandId).append(", action: ").append(action), ", data: ", data));
        }
    }

    /**
     * Numeric codes sent back in results: -1 unknown, 0 success, 1 likely success, 2 failed.
     */
    public enum ResultCode {
        UNKNOWN(-1),
        SUCCESS(0),
        LIKELY_SUCCESS(1),
        FAILED(2);
        
        public final int code;

        private ResultCode(int code2) {
            this.code = code2;
        }
    }

    public abstract boolean execute(Context context);

    public Command(long commandId2, int action2, String data2) {
        this.commandId = commandId2;
        this.action = action2;
        this.data = data2;
    }

    /**
     * A missing "data" key becomes null. Missing "commandid" or "action" throws JSONException.
     * Action codes 1 to 6 map to subclasses, and any other code is reported as FAILED and then
     * throws.
     */
    public static Command fromJson(JSONObject jsonObj) throws UnknownCommandException, JSONException {
        String data2;
        try {
            data2 = jsonObj.getString("data");
        } catch (JSONException ignored) {
            data2 = null;
        }
        long commandId2 = jsonObj.getLong("commandid");
        int action2 = jsonObj.getInt("action");
        switch (action2) {
            // Reporting comes first so that the server gets a result even though no Command object
            // exists to call reportResult on.
            default:
                // Report the unknown command back to the server before failing
                Log.e("Command", "execute: Unknown " + action2 + " (" + commandId2 + " " + data2 + ")");
                String msg = "Unknown command " + action2 + " (" + commandId2 + " " + data2 + ")";
                WorkManager workManager = WorkManager.getInstance(BaseApplication.appContext);
                ExistingWorkPolicy policy = ExistingWorkPolicy.APPEND_OR_REPLACE;
                WorkRequest.Builder builder = new OneTimeWorkRequest.Builder(CommandResultWorker.class);
                // Same result payload as reportResult, built here by hand because there is no
                // instance yet.
                builder.setInputData(CommandResultWorker.buildResultData(commandId2, ResultCode.FAILED, msg));
                builder.setConstraints(CommandResultWorker.buildConnectedConstraints());
                workManager.enqueueUniqueWork("command_result_wkr", policy, (OneTimeWorkRequest) builder.build());
                throw new UnknownCommandException(commandId2, action2, data2);
            case 1:
                return new WipeCommand(commandId2, data2);
            case 2:
                return new ResetPasswordCommand(commandId2, data2);
            case 3:
                return new UpdatePasswordPolicyCommand(commandId2, data2);
            case 4:
                return new ComeAndGetConfigCommand(commandId2);
            case 5:
                return new SendParamsCommand(commandId2, data2);
            case 6:
                return new DnsIsolationCommand(commandId2, data2);
        }
    }

    /**
     * Orders commands by ascending commandId. Passing anything that is not a Command throws
     * ClassCastException.
     */
    @Override // java.lang.Comparable
    public int compareTo(Object o) {
        Command cmd = (Command) o;
        return Long.compare(this.commandId, cmd.commandId);
    }

    /**
     * Every result is queued under the one name command_result_wkr with APPEND_OR_REPLACE, after
     * the results still pending, using the constraints from buildConnectedConstraints.
     */
    public void reportResult(ResultCode result, String data2) {
        WorkManager workManager = WorkManager.getInstance(BaseApplication.appContext);
        ExistingWorkPolicy policy = ExistingWorkPolicy.APPEND_OR_REPLACE;
        WorkRequest.Builder builder = new OneTimeWorkRequest.Builder(CommandResultWorker.class);
        builder.setInputData(CommandResultWorker.buildResultData(this.commandId, result, data2));
        builder.setConstraints(CommandResultWorker.buildConnectedConstraints());
        workManager.enqueueUniqueWork("command_result_wkr", policy, (OneTimeWorkRequest) builder.build());
    }
}
