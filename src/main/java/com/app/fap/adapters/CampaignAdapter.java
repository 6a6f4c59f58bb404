/*
 * Shows each OpenCampagne of a list as one RecyclerView row holding a single text line.
 * onCreateViewHolder inflates item_campaign and the ViewHolder caches its TextView.
 * onBindViewHolder passes the position to bind, which reads the campaign from the adapter's list.
 */
package com.app.fap.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.fap.R;
import com.app.fap.models.OpenCampagne;

import java.util.List;

public class CampaignAdapter extends RecyclerView.Adapter<CampaignAdapter.ViewHolder>{

    List<OpenCampagne> campagneList;

    public CampaignAdapter(List<OpenCampagne> campagneList) {
        this.campagneList = campagneList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_campaign,parent,false);

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        // A null or empty list reports zero rows, so bind is never called on a null list.
        if(campagneList != null && campagneList.size() > 0 )
        {
            return campagneList.size();
        }
        return 0;
    }

    /**
     * Inner, non-static class so that bind can read the adapter's campagneList.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView textCampaign;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            textCampaign = itemView.findViewById(R.id.textCampaign);

        }

        public void bind(final int pos)
        {
            OpenCampagne campagne = campagneList.get(pos);
            // With name N, tour 2 and passage 1 the row reads "N ( Tour 2 / Passage 1 )".
            textCampaign.setText(campagne.getNomCampagne() + " ( Tour "+ campagne.getTour_actuel()+" / Passage "+campagne.getPassage_actuel()+" )");

        }


    }
}
