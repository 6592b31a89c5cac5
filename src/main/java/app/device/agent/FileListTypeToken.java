package app.device.agent;

import java.util.ArrayList;

import app.upload.model.UploadRecord;
import c.b.e.b0.a_2;

/**
 * Type token for a list of upload records.
 */
public class FileListTypeToken extends a_2<ArrayList<UploadRecord>> {

    public FileListTypeToken(DeviceAgent outer_instance) {
    }

}
