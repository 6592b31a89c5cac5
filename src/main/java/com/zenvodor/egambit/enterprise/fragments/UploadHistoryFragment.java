/*
 * Shows the list of uploaded files in a RecyclerView and retitles the host activity's toolbar
 * whenever the fragment resumes.
 */
package com.zenvodor.egambit.enterprise.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.signin.UploadHistoryAdapter;
import app.device.agent.DeviceAgent;

import com.zenvodor.egambit.enterprise.R;

public class UploadHistoryFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the inflated root is not a RecyclerView, it is returned as is, with no layout manager
        // or adapter.
        View view = inflater.inflate(R.layout.fragment_upload_history_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            // The uploaded-file list is read once, when the view is created, so the list stays the
            // same until the view is created again.
            recyclerView.setAdapter(new UploadHistoryAdapter(DeviceAgent.prefsHelper.loadUploadedFiles()));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            // The toolbar belongs to the activity and can be retitled by other screens, so the
            // title is set on every resume rather than once.
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setTitle(getString(R.string.settings_upload_history));
            }
        }
    }
}
