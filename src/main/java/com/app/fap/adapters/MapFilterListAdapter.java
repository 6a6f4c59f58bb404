/*
 * Fills a ListView of map filters, each row showing an icon, a label and a panel count for the
 * stored user, and a highlight when the filter matches the one saved in preferences. getView
 * recycles rows through a MapFilterItemHolder tag. It then chooses the count query, the badge and
 * the label font from the filter id. Any exception while binding is caught and the view is
 * returned as it stands.
 */
package com.app.fap.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.fap.R;
import com.app.fap.librairies.UtilsFilter;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.models.MapFilterItem;
import com.app.fap.models.User;

import java.util.ArrayList;
import java.util.Objects;

public class MapFilterListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<MapFilterItem> filterItems;

    /**
     * The inflater is fetched once from the context and reused for every new row.
     */
    public MapFilterListAdapter(Context context, ArrayList<MapFilterItem> filterItems) {
        this.filterItems = filterItems;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return filterItems.size();
    }

    @Override
    public MapFilterItem getItem(int position) {
        return filterItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try
        {
            MapFilterItem entry = filterItems.get(position);

            MapFilterItemHolder itemHolder = null;

            // A null convertView means there is no row to recycle, so one is inflated and its
            // child views are stored in a holder tag; later calls then skip findViewById.
            if (view == null)
            {
                itemHolder = new MapFilterItemHolder();

                view = inflater.inflate(R.layout.item_map_filter, null);

                itemHolder.containerItem = view.findViewById(R.id.containerItem);
                itemHolder.imageViewFilterIcon = view.findViewById(R.id.imageViewFilterIcon);
                itemHolder.textViewFilterLabel = view.findViewById(R.id.textViewFilterLabel);
                itemHolder.textViewFilterCount = view.findViewById(R.id.textViewFilterCount);


                view.setTag(itemHolder);
            }
            else
            {
                itemHolder = (MapFilterItemHolder) view.getTag();
            }

            itemHolder.imageViewFilterIcon.setImageDrawable(context.getResources().getDrawable(entry.getDrawableIcon()));
            itemHolder.textViewFilterLabel.setText(entry.getLabel());

            // The no-filter entry shows the total panel count for the user, a dark badge and a
            // medium font. requireNonNull throws if no user is stored, and the surrounding catch
            // absorbs that.
            if(entry.getFilterId() == UtilsFilter.NO_FILTER)
            {
                //ALL PANELS
                itemHolder.textViewFilterCount.setText(String.valueOf(User.getCountAllPanels(
                        Objects.requireNonNull(UtilsUser.getUser(context)).getIdUser(),context)));
                itemHolder.textViewFilterCount.setBackground(context.getResources().getDrawable(R.drawable.bg_round_gray_dark));

                Typeface typeface = Typeface.createFromAsset(
                        context.getAssets(),
                        "fonts/RobotoMedium.ttf"
                );

                itemHolder.textViewFilterLabel.setTypeface(typeface);

            }
            else
            {
                User user = UtilsUser.getUser(context);

                // Without a stored user the count text is left untouched, so a recycled row keeps
                // the number it last showed.
                if(user != null)
                {
                    if(entry.getFilterId() == 4)
                    { //MISSING PANELS
                        itemHolder.textViewFilterCount.setText(
                               String.valueOf(User.getMissingPanelCount(
                                       user.getIdUser(),context)));

                    }
                    else{

                        // Any other id is passed straight to getCountPanelsByState, so a filter id
                        // doubles as a panel state id.
                        itemHolder.textViewFilterCount.setText(
                               String.valueOf(User.getCountPanelsByState(
                                       user.getIdUser(),
                                       entry.getFilterId()
                                       ,context)));

                    }

                }
                itemHolder.textViewFilterCount.setBackground(context.getResources().getDrawable(R.drawable.bg_round_gray_light));

                // Non-default entries get a light badge and a light font. Both branches set the
                // badge and the font, so a recycled row does not keep the other branch's style.
                Typeface typeface = Typeface.createFromAsset(
                        context.getAssets(),
                        "fonts/RobotoLight.ttf"
                );

                itemHolder.textViewFilterLabel.setTypeface(typeface);


            }

            // The row whose id equals the filter stored in preferences is tinted light blue. All
            // others are set back to white, which recycled rows need.
            if(UtilsFilter.getPanelStateFilterFromPreferences(context) == entry.getFilterId()){
                itemHolder.containerItem.setBackgroundColor(context.getResources().getColor(R.color.blue_light));
            }else{
                itemHolder.containerItem.setBackgroundColor(context.getResources().getColor(R.color.white));
            }

        } catch (Exception e) {

        }
        return view;
    }

    /**
     * Holds a row's child views so that getView looks them up once per inflated row.
     */
    private static class MapFilterItemHolder {

        LinearLayout containerItem;
        ImageView imageViewFilterIcon;
        TextView textViewFilterLabel;
        TextView textViewFilterCount;

    }
}
