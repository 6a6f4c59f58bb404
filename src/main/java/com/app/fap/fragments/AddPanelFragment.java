/*
 * Screen that only inflates fragment_add_panel and, on resume, sets up the main activity's toolbar
 * with the add-panel title. Unlike AccountFragment, newInstance returns a new fragment on every
 * call.
 */
package com.app.fap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.fap.R;
import com.app.fap.base.BaseFragment;

public class AddPanelFragment extends BaseFragment {

    public AddPanelFragment() {
        // Required empty public constructor
    }

    public static AddPanelFragment newInstance() {
        AddPanelFragment fragment = new AddPanelFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_panel, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Toolbar setup is done in onResume so the configuration and title come back each time
        // this fragment returns to the foreground; mainActivity is supplied by BaseFragment.
        mainActivity.configToolBar();
        mainActivity.changeToolBarTitle(getString(R.string.ajouter_un_panneau));
    }
}
