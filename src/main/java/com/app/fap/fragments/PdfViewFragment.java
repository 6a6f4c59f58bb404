/*
 * Shows a PDF from the app assets under a given title; newInstance stores both values as fragment
 * arguments. onCreateView loads the asset named by ARG_PDF_NAME into the PDF view and shows the
 * error text if loading fails. onResume puts the title in the shared toolbar, and onDestroy
 * restores the toolbar.
 */
package com.app.fap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.fap.R;
import com.app.fap.base.BaseFragment;
import com.github.barteksc.pdfviewer.PDFView;

public class PdfViewFragment extends BaseFragment {
    static final String ARG_TITLE = "title";
    static final String ARG_PDF_NAME = "pdf_name";

    /**
     * Creates a new fragment on each call; the arguments Bundle lets the framework rebuild the
     * fragment with the same title and file.
     */
    public static PdfViewFragment newInstance(String title, String pdfName) {
        PdfViewFragment fragment = new PdfViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_PDF_NAME, pdfName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_pdf_viewer, container, false);
        PDFView pdfView = (PDFView) view.findViewById(R.id.pdfView);
        TextView tvErrorMsg = (TextView) view.findViewById(R.id.tvError);
        // With no arguments an empty asset name is passed to the loader.
        pdfView.fromAsset(getArguments() != null ? getArguments().getString(ARG_PDF_NAME) : "")
                .onError(throwable -> {
                    // A failure only reveals the error text, and the PDF view stays in place.
                    tvErrorMsg.setVisibility(View.VISIBLE);
                })
                .load();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.configToolBar();
        mainActivity.changeToolBarTitle(getArguments() != null ? getArguments().getString(ARG_TITLE) : "");
        mainActivity.showRightIconToolBar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainActivity.updateToolbarSetting();
    }
}
