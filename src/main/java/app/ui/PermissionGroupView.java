/*
 * Builds one block for a permission group: a header with a group icon and localized name, then one
 * single-line text row per requested permission. The group string is matched by its suffix, so any
 * prefix maps to the same entry. Null stands for app-specific permissions, and a group that
 * matches no suffix falls to an "others" entry. Each row's text color follows the permission's
 * protection level.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dashboard2.RequestedPermission;

import com.zenvodor.egambit.enterprise.R;

import java.util.List;

public class PermissionGroupView extends RelativeLayout
{

	public PermissionGroupView(Context context, String group, List<RequestedPermission> list)
	{
		super(context);
		RelativeLayout.inflate(getContext(), R.layout.package_permissiongroup, this);
		TextView groupName = findViewById(R.id.groupName);
		ImageView groupIcon = findViewById(R.id.groupIcon);
		LinearLayout groupItems = findViewById(R.id.groupItems);
		Drawable icon;
		String name;
		// Null is tested first because calling endsWith on null would throw.
		if (group == null)
		{
			icon = context.getDrawable(R.drawable.ic_settings_ethernet_black_24dp);
			name = this.getResources().getString(R.string.permission_group_specific);
		}
		else if (group.endsWith("CALENDAR"))
		{
			icon = context.getDrawable(R.drawable.ic_event_note_black_24dp);
			name = this.getResources().getString(R.string.permission_group_calendar);
		}
		else if (group.endsWith("CAMERA"))
		{
			icon = context.getDrawable(R.drawable.ic_camera_black_24dp);
			name = this.getResources().getString(R.string.permission_group_camera);
		}
		else if (group.endsWith("CONTACTS"))
		{
			icon = context.getDrawable(R.drawable.ic_perm_contact_calendar_black_24dp);
			name = this.getResources().getString(R.string.permission_group_contacts);
		}
		else if (group.endsWith("DEVICE"))
		{
			icon = context.getDrawable(R.drawable.ic_phone_android_black_24dp);
			name = this.getResources().getString(R.string.permission_group_device);
		}
		else if (group.endsWith("LOCATION"))
		{
			icon = context.getDrawable(R.drawable.ic_location_on_black_24dp);
			name = this.getResources().getString(R.string.permission_group_location);
		}
		else if (group.endsWith("MICROPHONE"))
		{
			// This test must come before the PHONE test, because a group ending in MICROPHONE also
			// ends in PHONE and would otherwise be labelled as phone.
			icon = context.getDrawable(R.drawable.ic_mic_black_24dp);
			name = this.getResources().getString(R.string.permission_group_microphone);
		}
		else if (group.endsWith("NETWORK"))
		{
			icon = context.getDrawable(R.drawable.ic_wifi_tethering_black_24dp);
			name = this.getResources().getString(R.string.permission_group_network);
		}
		else if (group.endsWith("PHONE"))
		{
			icon = context.getDrawable(R.drawable.ic_phone_black_24dp);
			name = this.getResources().getString(R.string.permission_group_phone);
		}
		else if (group.endsWith("SENSORS"))
		{
			icon = context.getDrawable(R.drawable.ic_remove_red_eye_black_24dp);
			name = this.getResources().getString(R.string.permission_group_sensors);
		}
		else if (group.endsWith("SMS"))
		{
			icon = context.getDrawable(R.drawable.ic_textsms_black_24dp);
			name = this.getResources().getString(R.string.permission_group_sms);
		}
		else if (group.endsWith("STORAGE"))
		{
			icon = context.getDrawable(R.drawable.ic_sd_storage_black_24dp);
			name = this.getResources().getString(R.string.permission_group_storage);
		}
		else
		{
			// Any group matching none of the suffixes above ends up here, for example one ending
			// in "NOTIFICATIONS".
			icon = context.getDrawable(R.drawable.ic_android_black_24dp);
			name = this.getResources().getString(R.string.permission_group_others);
		}

		groupName.setText(name);
		groupIcon.setImageDrawable(icon);

		// Rows are added in list order; an empty list leaves the header with no rows below it.
		for (RequestedPermission p : list)
		{
			TextView permissionName = new TextView(getContext());
			// The row text is whatever RequestedPermission.toString returns, cut to one line with
			// a trailing ellipsis.
			permissionName.setText(p.toString());
			permissionName.setEllipsize(TextUtils.TruncateAt.END);
			permissionName.setMaxLines(1);
			// Only these three levels set a color; a level not listed here keeps the TextView's
			// default text color.
			switch (p.protectionLevel)
			{
				case DANGEROUS:
					permissionName.setTextColor(getContext().getResources().getColor(R.color.colorStatusDangerous, null));
					break;
				case HIGH_RISK:
					permissionName.setTextColor(getContext().getResources().getColor(R.color.colorStatusWarning, null));
					break;
				case NORMAL:
					permissionName.setTextColor(getContext().getResources().getColor(R.color.colorStatusSafe, null));
					break;
			}
			groupItems.addView(permissionName);
		}
	}

}
