package com.zenvodor.egambit.enterprise.activities;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.agent.DeviceAgent;
import app.swipe.CancelNotificationsListener;
import app.swipe.ExitNotificationsListener;
import app.swipe.NotificationSwipeCallback;
import app.swipe.NotificationsAdapter;
import app.upload.model.NotificationRecord;

import com.zenvodor.egambit.enterprise.R;

import java.util.List;

/**
 * The alerts pushed by the server (MessagingService), stored newest first under
 * XDR_NOTIFICATIONS in the agent store. A row opens its details; a left swipe uncovers a delete
 * button (NotificationSwipeCallback); the clear button deletes them all after a confirmation.
 */
public class NotificationsActivity extends AppCompatActivity
{
    /**
     * The adapter holds this very list, so the swipe handler removes rows from it.
     */
    public List<NotificationRecord> notifications;
    public NotificationsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_notifications);

	Toolbar toolbar = findViewById(R.id.toolbar);
	setSupportActionBar(toolbar);
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	notifications = DeviceAgent.getInstance().getXdrNotifications();
	adapter = new NotificationsAdapter(this, notifications);

	RecyclerView recyclerView = findViewById(R.id.recyclerView);
	recyclerView.setLayoutManager(new LinearLayoutManager(this));
	recyclerView.setAdapter(adapter);

	// The callback attaches itself to the RecyclerView.
	Bitmap deleteIcon = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_delete);
	new NotificationSwipeCallback(this, this, recyclerView, deleteIcon);

	findViewById(R.id.clearButton).setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		new AlertDialog.Builder(NotificationsActivity.this)
			.setTitle(R.string.notifications_clear_title)
			.setMessage(R.string.notifications_clear_message)
			.setPositiveButton(android.R.string.ok, new ExitNotificationsListener(NotificationsActivity.this))
			.setNegativeButton(android.R.string.cancel, new CancelNotificationsListener(NotificationsActivity.this))
			.show();
	    }
	});
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	if (item.getItemId() == android.R.id.home)
	{
	    finish();
	    return true;
	}
	return super.onOptionsItemSelected(item);
    }
}
