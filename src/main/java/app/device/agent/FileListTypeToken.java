package app.device.agent;

import java.util.ArrayList;

import app.upload.model.UploadRecord;
import com.google.gson.reflect.TypeToken;

/**
 * Type token for a list of upload records.
 */
public class FileListTypeToken extends TypeToken<ArrayList<UploadRecord>> {

    public FileListTypeToken(DeviceAgent agent) {
    }

}
