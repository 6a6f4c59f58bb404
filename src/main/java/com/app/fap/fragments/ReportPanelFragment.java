/*
 * Shows the static report-panel layout, with no data or listeners; onResume sets the toolbar for
 * this screen, and newInstance returns a new fragment on each call.
 */
package com.app.fap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.fap.R;
import com.app.fap.base.BaseFragment;

public class ReportPanelFragment extends BaseFragment  {

    public ReportPanelFragment() {
    }

    public static ReportPanelFragment newInstance() {
        return new ReportPanelFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_panel, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.configToolBar();
        // Only the toolbar configuration and title are set here; unlike the other screens, no
        // right icon is shown.
        mainActivity.changeToolBarTitle(getString(R.string.signaler_un_panneau));
    }

}
