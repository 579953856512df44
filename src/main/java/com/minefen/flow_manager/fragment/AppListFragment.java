/*
 * Fragment showing per-app traffic in three lists, with a radio group picking which list is shown.
 * On every resume it posts a progress message to its handler and starts a new AppListLoader
 * thread. That loader and the handler work on the fields shared here: the installed-app map, one
 * adapter per list type and the current type.
 */
package com.minefen.flow_manager.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.minefen.flow_manager.Activity.Main;
import com.minefen.flow_manager.R;

import java.util.HashMap;

/**
 * Per-app traffic in three lists (0 normal, 1 Google, 2 system), chosen by a radio group. The
 * lists are loaded by AppListLoader each time the page resumes.
 */
public class AppListFragment extends Fragment {
    /**
     * Taken from the inflated view's context, so the fragment must be hosted by Main or the cast
     * throws ClassCastException.
     */
    Main activity;
    /** uid to {icon, label, package name}; null makes the next loader rescan the packages. */
    HashMap<Integer, Object[]> installedApps;
    /**
     * One adapter per list type, indexed by currentType (0 to 2).
     */
    AppListAdapter[] adapters = new AppListAdapter[3];
    int currentType = 0;
    /**
     * Built with the fragment, so it is tied to the thread that constructs the fragment.
     */
    AppListHandler handler = new AppListHandler(this);
    AppListLoader loader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_app_list_main, container, false);
        activity = (Main) rootView.getContext();

        ((RadioGroup) rootView.findViewById(R.id.app_radio_group))
                .setOnCheckedChangeListener(new AppFilterListener(this));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the progress bar, then reloads, as RemoveRecordListener does.
        handler.sendEmptyMessage(5);
        // A fresh loader is started on every resume, and the field only keeps the newest one.
        loader = new AppListLoader(this);
        loader.start();
    }
}
