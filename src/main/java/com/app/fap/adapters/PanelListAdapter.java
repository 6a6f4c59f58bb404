/*
 * Fills a ListView with panels, one row each, showing a state pin, the panel number, the address,
 * and the town with its postal code. The five pin drawables are loaded once in the constructor and
 * shared by all rows. getView reuses a row's PanelHolder through the view tag and sets each field
 * again on every call, so recycled rows show the current panel. setData only swaps the list
 * reference; the ListView redraws once the caller notifies the adapter.
 */
package com.app.fap.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.fap.R;
import com.app.fap.librairies.GenericTools;
import com.app.fap.models.Panel;

import java.util.ArrayList;

public class PanelListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Panel> panels;

    //===========================Pins
    Drawable pinToDisplay;
    Drawable pinNotGeocode;
    Drawable pinRealized;
    Drawable pinMissing;
    Drawable pinNewPanel;

    /**
     * Loading the pins here means getView only assigns drawable references instead of loading
     * resources for each row.
     */
    public PanelListAdapter(Context context, ArrayList<Panel> panels) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.panels = panels;
        pinToDisplay = context.getResources().getDrawable(R.drawable.pin_to_displayed);
        pinNotGeocode = context.getResources().getDrawable(R.drawable.pin_not_geocoded);
        pinRealized = context.getResources().getDrawable(R.drawable.pin_realized);
        pinMissing = context.getResources().getDrawable(R.drawable.pin_missing);
        pinNewPanel = context.getResources().getDrawable(R.drawable.pin_new_panel);
    }

    @Override
    public int getCount() {
        // The count reads whichever list is current, so after setData it follows the new list.
        return panels.size();
    }

    @Override
    public Panel getItem(int position) {
        return panels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        Panel panel = panels.get(position);

        // A null entry skips all binding, and the convertView is returned as received.
        if (panel != null)
        {
            PanelHolder holder = null;

            // With no view to recycle, item_panel is inflated and its children are cached in a
            // PanelHolder stored as the tag.
            if (view == null)
            {
                view = inflater.inflate(R.layout.item_panel, null);
                holder = new PanelHolder();

                holder.imageViewState = view.findViewById(R.id.imageViewState);
                holder.textViewAddress = view.findViewById(R.id.textViewAddress);
                holder.textViewNumPanneau = view.findViewById(R.id.textViewNumPanneau);
                holder.textVille_CodePostal = view.findViewById(R.id.textViewVille);
                holder.textViewVilleLab = view.findViewById(R.id.textViewVilleLab);
                holder.textViewAddressLab = view.findViewById(R.id.textViewAddressLab);

                view.setTag(holder);
            }
            else
            {
               holder = (PanelHolder) view.getTag();
            }

            // State ids map to pins: 1 not geocoded, 2 to display, 3 realized, 4 and 7 missing, 5
            // new. Any other id, for example 6, also falls back to the new-panel pin.
            if(panel.getIdStatePanel() == 1)  //=======PANEL NON GEOCODE
            {
                holder.imageViewState.setImageDrawable(pinNotGeocode);
            }
            else
            if(panel.getIdStatePanel() == 2)  //=======PANEL A AFFICHER
            {
                holder.imageViewState.setImageDrawable(pinToDisplay);
            }
            else
            if(panel.getIdStatePanel() == 3) //========PANEL REALISE
            {
                holder.imageViewState.setImageDrawable(pinRealized);
            }
            else
                if(panel.getIdStatePanel() == 4 || panel.getIdStatePanel() == 7)  //=========PANNEAU MANQUANT ==> ETATS 4 ou 7 seront geres comme etant des panneaux MANQUANTS=========
                {
                holder.imageViewState.setImageDrawable(pinMissing);
                }
            else
                    if(panel.getIdStatePanel() == 5) //===========PANNEAU NOUVEAU
                    {
                       holder.imageViewState.setImageDrawable(pinNewPanel);
                    }
                    else {
                        //=========DEFAULT STATE IS NEW PANEL
                        holder.imageViewState.setImageDrawable(pinNewPanel);
                    }

            //=========ADD ADDRESS ====//

            if(!TextUtils.isEmpty(panel.getAddress())){

                holder.textViewAddressLab.setVisibility(View.VISIBLE);
                holder.textViewAddress.setVisibility(View.VISIBLE);
                holder.textViewAddress.setText(panel.getAddress());

            }else{
                // A null or empty address hides the label and the value together. The text is
                // still reset so the recycled view holds no earlier panel's address.
                holder.textViewAddressLab.setVisibility(View.GONE);
                holder.textViewAddress.setVisibility(View.GONE);
                holder.textViewAddress.setText(context.getString(R.string.undefined));
            }



            //===============ADD PANEL ID
            if(panel.getIdPanelLocal() > 0)
            {
                // Only positive local ids are written as text; zero or a negative id gives the
                // undefined string.
                holder.textViewNumPanneau.setText(String.valueOf(panel.getIdPanelLocal()));
            }
            else
            {
                holder.textViewNumPanneau.setText(context.getString(R.string.undefined));
            }


            //==============ADD PANEL NUMBER==========//
            if(!GenericTools.isNullOrEmpty(panel.getNumero()))
            {
                holder.textViewNumPanneau.setText(panel.getNumero());
            }
            else
            {
                // A null or empty numero shows the undefined string.
                holder.textViewNumPanneau.setText(context.getString(R.string.undefined));
            }

            //===================ADD VILLE======================//
            if(!GenericTools.isNullOrEmpty(panel.getVille()))
            {
                holder.textVille_CodePostal.setVisibility(View.VISIBLE);
                holder.textViewVilleLab.setVisibility(View.VISIBLE);

                // With town X and postal code Y the text reads "X ,Y". Without a postal code only
                // the town is shown.
                if(!GenericTools.isNullOrEmpty(panel.getCodePostal()))
                {
                    holder.textVille_CodePostal.setText(panel.getVille() + " ," + panel.getCodePostal());
                }
                else
                {
                    holder.textVille_CodePostal.setText(panel.getVille());
                }
            }
            else
            {
                // Without a town, the town label and value are hidden together, whatever the
                // postal code.
                holder.textVille_CodePostal.setVisibility(View.GONE);
                holder.textViewVilleLab.setVisibility(View.GONE);
                holder.textVille_CodePostal.setText(context.getString(R.string.undefined));
            }
        }

        return view;
    }

    /**
     * Replaces the backing list reference. getCount and getView read the new list from then on.
     */
    public void setData(ArrayList<Panel> panels)
    {
        this.panels = panels;
    }

    /**
     * Caches a row's child views so that they are looked up once per inflated row.
     */
    private static class PanelHolder {

        ImageView imageViewState;
        TextView textViewAddress;
        TextView textViewNumPanneau;
        TextView textVille_CodePostal;
        TextView textViewVilleLab;
        TextView textViewAddressLab;

    }
}
