package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dashboard2.AppComponents;
import app.device.agent.DeviceAgent;
import app.upload.model.NotificationRecord;

import com.google.gson.Gson;
import io.noties.markwon.core.spans.StrongEmphasisSpan;
import com.zenvodor.egambit.enterprise.activities.MainActivity;
import com.zenvodor.egambit.enterprise.activities.NotificationsActivity;

import java.util.concurrent.TimeUnit;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** NotificationsActivity: the pushed alerts, their detail dialog, swipe delete and clear all. */
public class AlertsInboxTest extends AppTest {

    private static NotificationRecord alert(String title, String content, int format, String link) {
        NotificationRecord record = new NotificationRecord(title, title + " body", content);
        record.attempts = format;
        record.status = link;
        return record;
    }

    private NotificationsActivity open(NotificationRecord... alerts) {
        AppComponents.preferences.edit().putString("XDR_NOTIFICATIONS", new Gson().toJson(Arrays.asList(alerts))).commit();
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private Dialog details(NotificationsActivity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static CharSequence text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText();
    }

    @Test
    public void detailsRenderMarkdownAndOpenTheLink() {
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.example.browser", "Browser"));
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.example.browser", "Browser"), web);
        NotificationsActivity activity = open(alert("Phishing", "**Blocked** a site", 2, "https://example.com/a"),
                alert("Plain", "**as is**", 3, "null"), alert("Broken", "x", 3, "example.com/no-scheme"));
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(Start.screen(activity), Start.screen(activity).contains("[txt_title] Plain"));

        Dialog dialog = details(activity, 0);
        assertEquals("Phishing", text(dialog, R.id.txt_title).toString());
        CharSequence markdown = text(dialog, R.id.txt_description);
        assertEquals("Blocked a site", markdown.toString());
        assertEquals(1, ((Spanned) markdown).getSpans(0, 7, StrongEmphasisSpan.class).length);
        dialog.findViewById(R.id.btn_details).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/a", opened.getAction() + " " + opened.getDataString());

        dialog = details(activity, 1);
        assertEquals("**as is**", text(dialog, R.id.txt_description).toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_details).getVisibility());

        details(activity, 2).findViewById(R.id.btn_details).performClick();
        assertEquals(context.getString(R.string.notifications_link_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A frame: ItemTouchHelper has the swiped row and its delete button drawn. */
    private static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void swipingLeftUncoversDeleteWhichRemovesTheAlert() {
        NotificationsActivity activity = open(alert("A", "a", 3, "null"), alert("B", "b", 3, "null"), alert("C", "c", 3, "null"));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        float y = row.getTop() + row.getHeight() / 2f;
        float right = row.getRight() - 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, right - i * row.getWidth() / 12f, y, 0));
            draw(list);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, right - row.getWidth() * 10 / 12f, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        draw(list);

        float x = list.getWidth() - 20;
        t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("A C", DeviceAgent.getInstance().getXdrNotifications().get(0).name + " "
                + DeviceAgent.getInstance().getXdrNotifications().get(1).name);
    }

    @Test
    public void clearAllAsksThenEmptiesTheInbox() {
        NotificationsActivity activity = open(alert("A", "a", 3, "null"), alert("B", "b", 3, "null"));
        activity.findViewById(R.id.clearButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, DeviceAgent.getInstance().getXdrNotifications().size());

        activity.findViewById(R.id.clearButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(DeviceAgent.getInstance().getXdrNotifications().isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
