/*
 * Builds the fixed list of report causes shown to the user, with titles taken from string
 * resources, and maps a cause id back to its position in that list. The list lives in one static
 * field shared by both methods, so getReportCauses must run before lookups return meaningful
 * positions.
 */
package com.app.fap.models;

import android.content.Context;

import com.app.fap.R;
import com.app.fap.librairies.Constant;

import java.util.ArrayList;

public class ReportCause {

    int idReportCause;
    String titleReportCause;

    public int getIdReportCause() {
        return idReportCause;
    }

    public String getTitleReportCause() {
        return titleReportCause;
    }

    /**
     * Shared across calls; every getReportCauses call clears and refills this same list and
     * returns it, so a caller holding an earlier reference sees the refill.
     */
    static ArrayList<ReportCause> reportCauses = new ArrayList<>();

    public ReportCause(int idReportCause, String titleReportCause){
        this.idReportCause = idReportCause;
        this.titleReportCause = titleReportCause;
    }

    public static ArrayList<ReportCause> getReportCauses(Context context) {
        reportCauses.clear();
        // The entry at position 0 carries Constant.NO_REASON and the title string; ids 1 to 6
        // follow at positions 1 to 6.
        ReportCause reportCause0 = new ReportCause(Constant.NO_REASON,context.getString(R.string.report_cause_tilte));
        ReportCause reportCause1 = new ReportCause(1, context.getString(R.string.report_cause_not_enought_panel));
        ReportCause reportCause2 = new ReportCause(2, context.getString(R.string.report_cause_not_here));
        ReportCause reportCause3 = new ReportCause(3, context.getString(R.string.report_cause_domage));
        ReportCause reportCause4 = new ReportCause(4, context.getString(R.string.report_cause_recoverd));
        ReportCause reportCause5 = new ReportCause(5, context.getString(R.string.report_cause_other));
        ReportCause reportCause6 = new ReportCause(6, context.getString(R.string.report_cause_removed));
        reportCauses.add(reportCause0);
        reportCauses.add(reportCause1);
        reportCauses.add(reportCause2);
        reportCauses.add(reportCause3);
        reportCauses.add(reportCause4);
        reportCauses.add(reportCause5);
        reportCauses.add(reportCause6);
        return reportCauses;
    }

    /**
     * Linear search, so id 4 gives 4. An unknown id, or a list that was never filled, gives 0, the
     * first entry.
     */
    public static int getIndexOfReportCauseById(int idReportCause) {
        for(int i =0;i<reportCauses.size();i++){
            if(reportCauses.get(i).idReportCause == idReportCause)
                return i;
        }
        return 0;
    }
}
