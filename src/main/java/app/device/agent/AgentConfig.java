/*
 * Collects enrollment settings from an activity's launch intent extras and, for any field the
 * extras left empty or zero, from saved instance state. The constructor fills the public fields
 * once; writeTo then copies a subset of them into a JSON object.
 */
package app.device.agent;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentConfig {
    public String email = "";
    public String mdmKey = "";
    public String server = "";
    public String groupName = "";
    public long groupId = 0;

    public AgentConfig(Intent arguments, Bundle savedInstanceState) {
        if (arguments != null) {
            Bundle bundle = arguments.getExtras();
            if (bundle != null) {
                this.email = bundle.getString("email", "");
                this.mdmKey = bundle.getString("mdmkey", "");
                this.server = bundle.getString("server", "");
                this.groupName = bundle.getString("groupname", "");
                // Bundle.getLong returns its default when the value was stored as an int, so the
                // nested getInt reads either type. For example, an int extra of 7 still yields
                // groupId 7.
                this.groupId = bundle.getLong("groupid", bundle.getInt("groupid", 0));
            }
        }
        // Saved state only fills gaps, so a non-empty value taken from the intent is kept.
        if (savedInstanceState != null) {
            if (this.email.equals("")) {
                this.email = savedInstanceState.getString("email", "");
            }
            if (this.mdmKey.equals("")) {
                this.mdmKey = savedInstanceState.getString("mdmkey", "");
            }
            if (this.server.equals("")) {
                this.server = savedInstanceState.getString("server", "");
            }
            if (this.groupName.equals("")) {
                this.groupName = savedInstanceState.getString("groupname", "");
            }
            if (this.groupId == 0) {
                this.groupId = savedInstanceState.getLong("groupid", savedInstanceState.getInt("groupid", 0));
            }
        }
    }

    /**
     * Email and key are always written, even when empty, under camel-case keys. The group fields
     * are written only when set, and server is never written.
     */
    public void writeTo(JSONObject info) throws JSONException {
        info.put("email", email);
        info.put("mdmKey", mdmKey);
        if (!groupName.equals("")) {
            info.put("groupName", groupName);
        }
        if (groupId != 0) {
            info.put("groupId", groupId);
        }
    }
}
