package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.device.agent.DeviceAgent;
import app.packages.dao.UploadedFile;

import com.zenvodor.egambit.enterprise.activities.MainActivity;
import com.zenvodor.egambit.enterprise.services.ForegroundService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ShareFileTest extends AppTest {

    /** A sharing app's content provider serving one file. */
    public static class SharedFiles extends ContentProvider {
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name"});
            cursor.addRow(new Object[]{"report.pdf"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "application/pdf";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        enrol();
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().get();
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, ForegroundService.class), service.onBind(new Intent()));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return main;
    }

    @Test
    public void sharedFileIsConfirmedRecordedAndUploaded() throws Exception {
        byte[] content = "quarterly numbers".getBytes(StandardCharsets.UTF_8);
        SharedFiles.file = File.createTempFile("report", ".pdf");
        Files.write(SharedFiles.file.toPath(), content);
        Robolectric.setupContentProvider(SharedFiles.class, "test.files");
        String sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(content)));
        AtomicInteger opened = new AtomicInteger();
        AtomicInteger closed = new AtomicInteger();
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(Uri.parse("content://test.files/report"),
                () -> opened.incrementAndGet() > 0 ? new ByteArrayInputStream(content) {
                    @Override
                    public void close() {
                        closed.incrementAndGet();
                    }
                } : null);

        launch(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://test.files/report")));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send report.pdf for analysis?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue("both hash reads close their stream", closed.get() >= 2);

        UploadedFile entry = DeviceAgent.prefsHelper.loadUploadedFiles().get(0);
        assertEquals("report.pdf", entry.packageName);
        assertEquals(sha256, entry.hash);
        await("upload received", () -> !backend.calls("scanfile").isEmpty()
                && DeviceAgent.prefsHelper.loadUploadedFiles().get(0).status == 2);
        assertEquals("the upload closes its stream too", opened.get(), closed.get());
        String body = backend.calls("scanfile").get(0).body;
        assertTrue(body, body.contains("name=\"sha256\"") && body.contains(sha256)
                && body.contains("filename=\"report.pdf\"") && body.contains("quarterly numbers"));
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertEquals("File uploaded.", shadowOf(shadowOf(notifications).getNotification(1344)).getContentTitle());
    }

    @Test
    public void shareWithoutAStreamIsTheWrongFormat() throws Exception {
        ActivityController<MainActivity> main = launch(new Intent(context, MainActivity.class));
        main.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
        assertEquals("This file cannot be analysed.", ShadowToast.getTextOfLatestToast());
    }
}
