/*
 * Base type for device commands issued by the server, together with their result reporting.
 * fromJson reads commandid, action and optional data from a JSON object and builds the subclass
 * for actions 1 to 6. Each subclass does its work in execute and calls reportResult, which queues
 * a CommandResultWorker request under one shared unique work name. An unknown action is reported
 * as FAILED through the same queue before fromJson throws. Commands are ordered by commandId.
 */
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

public abstract class Command implements Comparable {
    /**
     * Numeric action code, set by each subclass constructor to a value from 1 to 6.
     */
    public int action;
    public long commandId;
    public String data;

    /**
     * Thrown by fromJson for an action code that has no subclass.
     */
    public static class UnknownCommandException extends Exception {
        public UnknownCommandException(long commandId, int action, String data) {
            super(StringBuilderFactory.appendDetails(new StringBuilder().append("Unknown command: ").append(commandId).append(", action: ").append(action), ", data: ", data));
        }
    }

    /**
     * Outcome sent with each result; code holds the integer for each outcome, from -1 for UNKNOWN
     * to 2 for FAILED.
     */
    public enum ResultCode {
        UNKNOWN(-1),
        SUCCESS(0),
        LIKELY_SUCCESS(1),
        FAILED(2);
        
        public final int code;

        private ResultCode(int code) {
            this.code = code;
        }
    }

    public abstract boolean execute(Context context);

    public Command(long commandId, int action, String data) {
        this.commandId = commandId;
        this.action = action;
        this.data = data;
    }

    public static Command fromJson(JSONObject jsonObj) throws UnknownCommandException, JSONException {
        String data;
        try {
            // A missing data key makes getString throw; that is read as "no argument", so data
            // stays null.
            data = jsonObj.getString("data");
        } catch (JSONException ignored) {
            data = null;
        }
        // A missing or non-numeric commandid or action is not caught here and propagates as
        // JSONException.
        long commandId = jsonObj.getLong("commandid");
        int action = jsonObj.getInt("action");
        // Java picks the matching case whatever its position, so default runs only for codes other
        // than 1 to 6. For example, action 9 with commandid 42 and no data reports FAILED with
        // "Unknown command 9 (42 null)" and then throws.
        switch (action) {
            default:
                // Report the unknown command back to the server before failing
                Log.e("Command", "execute: Unknown " + action + " (" + commandId + " " + data + ")");
                String msg = "Unknown command " + action + " (" + commandId + " " + data + ")";
                WorkManager workManager = WorkManager.getInstance(BaseApplication.appContext);
                ExistingWorkPolicy policy = ExistingWorkPolicy.APPEND_OR_REPLACE;
                WorkRequest.Builder builder = new OneTimeWorkRequest.Builder(CommandResultWorker.class);
                builder.setInputData(CommandResultWorker.buildResultData(commandId, ResultCode.FAILED, msg));
                builder.setConstraints(CommandResultWorker.buildConnectedConstraints());
                // Uses the same unique name and policy as reportResult, so this failure joins the
                // chain of pending results.
                workManager.enqueueUniqueWork("command_result_wkr", policy, (OneTimeWorkRequest) builder.build());
                throw new UnknownCommandException(commandId, action, data);
            case 1:
                return new WipeCommand(commandId, data);
            case 2:
                return new ResetPasswordCommand(commandId, data);
            case 3:
                return new UpdatePasswordPolicyCommand(commandId, data);
            case 4:
                return new ComeAndGetConfigCommand(commandId);
            case 5:
                return new SendParamsCommand(commandId, data);
            case 6:
                return new DnsIsolationCommand(commandId, data);
        }
    }

    /**
     * Orders by ascending commandId only; action and data are ignored, and an argument that is not
     * a Command throws ClassCastException.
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
    public void reportResult(ResultCode result, String information) {
        WorkManager workManager = WorkManager.getInstance(BaseApplication.appContext);
        // Under APPEND_OR_REPLACE, a chain whose earlier request failed or was cancelled is
        // replaced with a fresh one instead of inheriting that state.
        ExistingWorkPolicy policy = ExistingWorkPolicy.APPEND_OR_REPLACE;
        WorkRequest.Builder builder = new OneTimeWorkRequest.Builder(CommandResultWorker.class);
        builder.setInputData(CommandResultWorker.buildResultData(this.commandId, result, information));
        builder.setConstraints(CommandResultWorker.buildConnectedConstraints());
        workManager.enqueueUniqueWork("command_result_wkr", policy, (OneTimeWorkRequest) builder.build());
    }
}
