package app.device.agent;

import java.util.ArrayList;

import app.upload.model.NotificationRecord;
import com.google.gson.reflect.TypeToken;

/**
 * Type token for a list of upload records.
 */
public class FileListTypeToken extends TypeToken<ArrayList<NotificationRecord>> {

    public FileListTypeToken(DeviceAgent agent) {
    }

}
