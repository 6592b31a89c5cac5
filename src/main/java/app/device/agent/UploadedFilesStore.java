package app.device.agent;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;

import app.packages.dao.UploadedFile;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class UploadedFilesStore {
    public SharedPreferences prefs;

    /**
     * Returns an empty string when the cursor is null or has no rows. The cursor is closed
     * whenever one is returned.
     */
    public static String queryDisplayName(Uri uri, ContentResolver contentResolver) {
        final Cursor returnCursor =
                contentResolver.query(uri, new String[]{"_display_name"}, null, null, null);
        String fileName = "";
        if (returnCursor != null) {
            try {
                if (returnCursor.moveToFirst()) {

                    fileName = returnCursor.getString(0);
                }
            } finally {
                returnCursor.close();
            }
        }

        return fileName;
    }

    /**
     * BigInteger drops leading zero bytes, so the hex string is left-padded to 64 characters.
     * Example: a digest whose first byte is 0x0f gives 63 hex digits, then a leading "0". Any
     * failure returns the literal string "null", not a null reference.
     */
    public static String computeSha256(Uri uri, ContentResolver contentResolver) {
        try (InputStream fis = contentResolver.openInputStream(uri)) {
            MessageDigest mDigest = MessageDigest.getInstance("SHA-256");

            int n;
            byte[] buffer = new byte[4096];
            while ((n = fis.read(buffer)) > 0) {
                mDigest.update(buffer, 0, n);
            }
            byte[] encoded = mDigest.digest();
            BigInteger bi = new BigInteger(1, encoded);
            return String.format("%64s", bi.toString(16)).replace(' ', '0');
        } catch (Exception e) {
            e.printStackTrace();
            return "null";
        }
    }

    public UploadedFilesStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * The literal "null" marks that no list is stored. Both that case and a parse failure yield a
     * new empty list.
     */
    public ArrayList<UploadedFile> loadUploadedFiles() {
        String json = prefs.getString("UPLOADED_FILES", "null");
        if (json.compareTo("null") != 0) {
            try {
                Gson jsonConverter = new Gson();
                Type t = new TypeToken<ArrayList<UploadedFile>>() {
                }.getType();
                return jsonConverter.fromJson(json, t);
            } catch (Exception e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        } else {
            return new ArrayList<>();
        }
    }


    /**
     * The list is read through DeviceAgent.prefsHelper and written to this store's prefs. Only the
     * first entry equal to sk is updated. When none matches, nothing is written and false is
     * returned.
     */
    public boolean updateFileStatus(UploadedFile sk, int newStatus) {
        ArrayList<UploadedFile> filesList = DeviceAgent.prefsHelper.loadUploadedFiles();
        Gson jsonConverter = new Gson();
        int i = -1;
        for (int iterator = 0; iterator < filesList.size(); iterator++) {
            if (filesList.get(iterator).equals(sk)) {
                i = iterator;
                break;
            }
        }
        if (i == -1)
            return false;
        filesList.get(i).status = newStatus;
        prefs.edit().putString("UPLOADED_FILES", jsonConverter.toJson(filesList)).apply();
        return true;
    }
}
