/*
 * Edits the phone number preference, either by typing it or by picking a number read from the
 * device's active SIM subscriptions. At bind time the current value is loaded from
 * AppComponents.preferences into phonePreference.phoneNumber and shown in the text field. Picking
 * a detected number saves it at once and dismisses the dialog. Pressing Enter or Done, or the
 * positive button, saves the field through onDialogClosed. Reading SIM numbers needs the phone
 * permissions: a tap on auto-detect requests any that are missing, and onRequestPermissionsResult
 * sends the user to the app's settings page when a denied permission can no longer be asked for.
 */
package app.network.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceDialogFragmentCompat;

import app.dashboard2.AppComponents;

import com.zenvodor.egambit.enterprise.R;
import com.zenvodor.egambit.enterprise.preferences.PhoneNumberDialogPreference;

import java.util.List;
import java.util.Locale;

public class PhoneNumberDialog extends PreferenceDialogFragmentCompat {
    public static final int DEFAULT_VALUE = 0;

    public Button autoDetectButton;
    public EditText manualInputField;
    public PhoneNumberDialogPreference phonePreference;
    public LinearLayout autoDetectLayout;

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        autoDetectLayout = view.findViewById(R.id.autoDetectLayout);
        autoDetectButton = view.findViewById(R.id.autoDetectButton);
        manualInputField = view.findViewById(R.id.manualInput);

        SharedPreferences sharedPref = AppComponents.preferences;
        phonePreference = (PhoneNumberDialogPreference) getPreference();
        // An absent key yields "", so phoneNumber is not null and the field is only filled when a
        // number was stored.
        phonePreference.phoneNumber = sharedPref.getString(getString(R.string.settings_phone_number_key), "");

        if (!phonePreference.phoneNumber.equals("")) {
            manualInputField.setText(phonePreference.phoneNumber);
        }

        PhoneNumberDialog dialog = this;
        final Activity activity = this.getActivity();

        // From API 26, READ_PHONE_NUMBERS and READ_PHONE_STATE must both be granted; below that
        // only READ_PHONE_STATE is checked, since READ_PHONE_NUMBERS first exists in API 26.
        boolean permissionDenied;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            permissionDenied = ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_NUMBERS") != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED;
        } else {
            permissionDenied = ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED;
        }

        // Missing permissions are only logged here and binding carries on, so the auto-detect
        // button still gets its listener and asks for them when tapped.
        if (permissionDenied) {
            Log.e("PhoneNumberPrefDialog", "onViewCreated: NO PHONE NUMBER ALLOWED");
        } else {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // Each tap re-checks the permissions, since they may have changed after binding. When one
        // is missing, the tap requests them with code 1 and stops, so the user taps again once
        // they are granted.
        autoDetectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = PhoneNumberDialog.this.getActivity();

                boolean permissionDenied = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_NUMBERS") != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                        Log.e("PhoneNumberPrefDialog", "onViewCreated: NO PHONE NUMBER ALLOWED");
                        requestPermissions(new String[]{ Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE }, 1);
                        permissionDenied = true;
                    }
                } else if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                    Log.e("PhoneNumberPrefDialog", "onViewCreated: NO PHONE NUMBER ALLOWED");
                    requestPermissions(new String[]{ Manifest.permission.READ_PHONE_STATE }, 1);
                    permissionDenied = true;
                }

                if (!permissionDenied) {
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // A null list, which means no active subscription, shows the no-SIM toast, and
                    // an empty list adds no buttons; in both cases the auto-detect button is
                    // hidden afterwards.
                    List<SubscriptionInfo> subscriptionInfoList = SubscriptionManager.from(getContext().getApplicationContext())
                            .getActiveSubscriptionInfoList();
                    if (subscriptionInfoList == null) {
                        Toast.makeText(dialog.getContext(), "No sim card", Toast.LENGTH_SHORT).show();
                    } else {
                        for (int i = 0; i < subscriptionInfoList.size(); i++)
                        {
                            SubscriptionInfo subscriptionInfo = subscriptionInfoList.get(i);
                            // One button per active subscription, added under the auto-detect
                            // layout, with its label as the number to save.
                            Button button = new Button(dialog.getContext());
                            // International form ("0612345678" in "fr" gives "+33612345678"), or
                            // the SIM's number as it is when it is no number of that country.
                            String number = PhoneNumberUtils.formatNumberToE164(subscriptionInfo.getNumber(), subscriptionInfo.getCountryIso().toUpperCase(Locale.ROOT));
                            button.setText(number != null ? number : subscriptionInfo.getNumber());
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The label, formatted or raw, is the saved value. It is
                                    // written to the preferences key and persisted through the
                                    // preference right here rather than through onDialogClosed.
                                    phonePreference.phoneNumber = button.getText().toString();
                                    dismiss();
                                    SharedPreferences.Editor mEditor = AppComponents.preferences.edit();
                                    mEditor.putString(dialog.getString(R.string.settings_phone_number_key),
                                            phonePreference.phoneNumber);
                                    mEditor.apply();
                                    phonePreference.persistValue(phonePreference.phoneNumber);
                                }
                            });
                            autoDetectLayout.addView(button);
                        }
                    }

                    autoDetectButton.setVisibility(View.GONE);
                }
            }
        });

        manualInputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter or the IME Done action saves as the positive button would, by
                // calling onDialogClosed(true) by hand before dismiss. Returning false leaves the
                // event unconsumed, so default handling still runs.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    onDialogClosed(true);
                    dialog.dismiss();
                }
                return false;
            }
        });
    }

    @Override
    public void onDialogClosed(boolean result) {
        if (result) {
            SharedPreferences.Editor mEditor = AppComponents.preferences.edit();
            // An empty field stores "" under the key, and only a non-empty field replaces
            // phonePreference.phoneNumber.
            if(manualInputField.getText().toString().equals("")){
                mEditor.putString(getString(R.string.settings_phone_number_key), "");
            }else{
                String phoneNumber = manualInputField.getText().toString();
                mEditor.putString(getString(R.string.settings_phone_number_key), phoneNumber);
                phonePreference.phoneNumber = phoneNumber;
            }
            mEditor.apply();

            // Receives phoneNumber as it now stands, so after an empty field it is still the value
            // loaded at bind or picked earlier.
            phonePreference.persistValue(phonePreference.phoneNumber);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Activity activity = getActivity();
        // Every result is logged, but only the first denied permission is handled before the
        // break, so at most one toast and one settings screen appear. When all are granted nothing
        // more happens here, and the user taps auto-detect again.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            Log.e("PhoneNumberPrefDialog", "onRequestPermissionsResult: " + requestCode + " " + permission + ": " + grantResults[i]);
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                String requestMessage;
                switch(permission) {
                    case Manifest.permission.READ_PHONE_NUMBERS:
                    case Manifest.permission.READ_PHONE_STATE:
                        requestMessage = "Acme Guard needs the phone permission to retrieve your phone number";
                        break;
                    default:
                        requestMessage = "Acme Guard needs " + permission;
                        break;
                }
                // False after a denial means the system will no longer show the prompt, as after
                // "don't ask again", so the user is sent to the app's settings page; when it is
                // true the denial is only logged.
                boolean showRationale = shouldShowRequestPermissionRationale(permission);
                if (showRationale) {
                    Log.e("PhoneNumberPrefDialog", "onRequestPermissionsResult: " + permission + " denied");
                } else {
                    Toast.makeText(this.getContext(), requestMessage, Toast.LENGTH_LONG).show();

                    // A "package:" URI with this app's package name opens its details page; the
                    // flags start the page in a new task and keep it out of history and recents.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getApplicationContext().getPackageName(), null);
                    intent.setData(uri);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent);
                }
                break;
            }
        }
    }
}
