/*
 * Handles the action-6 command, which turns the ask_dns_isolation preference on or off according
 * to its data argument. "isolate" sets it to true and "unisolate" to false, matched regardless of
 * case, and each is reported as SUCCESS. Any other value, or no value, is reported as FAILED and
 * execute returns false.
 */
package app.command;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.StringBuilderFactory;
import app.device.agent.PolicySettings;

public class DnsIsolationCommand extends Command {
    public DnsIsolationCommand(long commandId, String data) {
        super(commandId, 6, data);
    }

    @Override // app.command.Command
    public boolean execute(Context context) {
        String msg;
        ResultCode resultCode = ResultCode.FAILED;
        if (this.data != null) {
            SharedPreferences.Editor editor;
            if (this.data.equalsIgnoreCase("isolate")) {
                editor = PolicySettings.PREFS.edit().putBoolean("ask_dns_isolation", true);
                // apply updates the in-memory preferences at once and writes them to disk in the
                // background.
                editor.apply();
                reportResult(ResultCode.SUCCESS, "");
                return true;
            } else if (this.data.equalsIgnoreCase("unisolate")) {
                editor = PolicySettings.PREFS.edit().putBoolean("ask_dns_isolation", false);
                editor.apply();
                reportResult(ResultCode.SUCCESS, "");
                return true;
            } else {
                msg = "Invalid argument";
            }
        } else {
            msg = StringBuilderFactory.buildMessage(StringBuilderFactory.newBuilder("Command "), this.action, " needs an argument");
        }
        reportResult(resultCode, msg);
        return false;
    }
}
