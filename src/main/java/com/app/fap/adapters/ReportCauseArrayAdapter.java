/*
 * Shows ReportCause titles in a widget with a drop-down, such as a Spinner. Each closed view and
 * each drop-down entry is built as a new black 16sp TextView.
 */
package com.app.fap.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.fap.models.ReportCause;

import java.util.ArrayList;

public class ReportCauseArrayAdapter extends ArrayAdapter<ReportCause> {

    private Context context;
    private ArrayList<ReportCause> values;


    /**
     * The list is handed to ArrayAdapter and also kept in values; the count, items and views all
     * read values.
     */
    public ReportCauseArrayAdapter(@NonNull Context context, int textViewResourceId,
                                   @NonNull ArrayList<ReportCause> values) {
        super(context, textViewResourceId, values);

        this.context = context;
        this.values = values;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Nullable
    @Override
    public ReportCause getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A fresh TextView is created on every call and convertView is not reused, so no state
        // carries over between rows.
        TextView label = new TextView(context);
        label.setText(values.get(position).getTitleReportCause());
        label.setTextColor(Color.BLACK);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16); // 16sp
        // These padding values are raw pixels, since setPadding does not take sp.
        label.setPadding(5,0,5,0);


        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down entries get the same look as the closed view.
        TextView label = new TextView(context);
        label.setText(values.get(position).getTitleReportCause());
        label.setTextColor(Color.BLACK);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16); // 16sp
        label.setPadding(5,0,5,0);


        return label;
    }
}
