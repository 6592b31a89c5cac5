/*
 * Holds one notification entry: name, hash and label from the caller, creation time in epoch
 * milliseconds, status text starting as "null", and attempts starting at 3.
 */
package app.upload.model;

import java.util.Calendar;

public class NotificationRecord {

    public String name;
    public String hash;
    public long timestamp;
    public String status;
    public String label;
    public int attempts;

    public NotificationRecord(String name, String hash, String label) {
        this.name = name;
        this.hash = hash;
        this.timestamp = Calendar.getInstance().getTimeInMillis();
        this.status = "null";
        this.label = label;
        this.attempts = 3;
    }
}
