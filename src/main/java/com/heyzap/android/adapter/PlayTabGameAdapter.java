/*
 * Shows installed game packages as icon-and-name rows and narrows them by a case-insensitive name
 * prefix. The constructor copies the games into originalItems, and every filter pass starts from
 * that copy. publishResults clears the adapter's backing list and refills it with the matching
 * entries. Each icon gets a trim filter and then a mask filter; the mask bitmap is static, decoded
 * once and shared by every instance.
 */
package com.heyzap.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.PlayTab;
import com.heyzap.android.image.Filters;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Package;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;

import java.util.LinkedList;
import java.util.List;

public class PlayTabGameAdapter extends ArrayAdapter<Package> {
    /**
     * The unfiltered copy; getCurrentItems returns this, not the currently shown subset.
     */
    public List<Package> originalItems;
    
    public List<Package> filtered;
    private Filter filter;
    private static Bitmap iconMask;

    public List<Package> getCurrentItems() {
        return originalItems;
    }

    public PlayTabGameAdapter(Context context, List<Package> games) {
        super(context, 0, games);
        // A separate copy is needed because clear() and add() in publishResults change the list
        // handed to super; without the copy, a filter would destroy the full set.
        originalItems = new LinkedList<Package>(games);
        filtered = games;
        filter = new GameFilter();
    }

    static class ViewHolder {
        SmartImageView gameIconView;
        TextView gameNameView;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        // Inflates the layout and caches its child views in a ViewHolder only for new rows;
        // recycled rows reuse the cached lookups.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.play_tab_game, null);

            holder = new ViewHolder();
            holder.gameIconView = (SmartImageView) v.findViewById(R.id.game_icon);
            holder.gameNameView = (TextView) v.findViewById(R.id.game_name);
            
            // On Fire devices the icon is forced to a square of PlayTab.AmazonPlayTabWidth pixels,
            // and this is repeated for recycled rows too.
            if(Utils.isAmazonFire()){
            	Logger.log("max width 2");
            	holder.gameIconView.setLayoutParams(new LinearLayout.LayoutParams(PlayTab.AmazonPlayTabWidth, PlayTab.AmazonPlayTabWidth));
            	holder.gameIconView.setMaxHeight(PlayTab.AmazonPlayTabWidth);
            	holder.gameIconView.setMaxWidth(PlayTab.AmazonPlayTabWidth);
            	
            }

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
            if(Utils.isAmazonFire()){
            	Logger.log("max width 3");
            	holder.gameIconView.setLayoutParams(new LinearLayout.LayoutParams(PlayTab.AmazonPlayTabWidth, PlayTab.AmazonPlayTabWidth));
            	holder.gameIconView.setMaxHeight(PlayTab.AmazonPlayTabWidth);
            	holder.gameIconView.setMaxWidth(PlayTab.AmazonPlayTabWidth);
            	
            }
        }

        // Decoded on first use and then shared by all rows and adapters through the static field.
        if (iconMask == null) iconMask = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_mask);

        Package p = getItem(position);
        SmartImage icon = p.getIcon();
        // Trim runs before the mask, so the mask is applied to the trimmed icon.
        icon.addFilter(new Filters.Trim());
        icon.addFilter(new Filters.Mask(iconMask));
        holder.gameIconView.setImage(icon, R.drawable.game_loading);

        holder.gameNameView.setText(p.getName());

        return v;
    }

    /**
     * Recreated here if the field is ever null.
     */
    public Filter getFilter() {
        if (filter == null) filter = new GameFilter();
        return filter;
    }

    private class GameFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Both sides are lowercased, so "an" matches "Angry Birds" but not "Plant".
            CharSequence sequence = constraint == null ? null : constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            if (sequence != null && sequence.toString().length() > 0) {

                List<Package> filt = new LinkedList<Package>();
                List<Package> lItems = new LinkedList<Package>();

                // Copies the snapshot under the filter's own lock before iterating.
                synchronized (this) {
                    lItems.addAll(originalItems);
                }

                for (int i = 0, l = lItems.size(); i < l; i++) {
                    Package p = lItems.get(i);

                    if (p.getName().toLowerCase().startsWith(sequence.toString())) filt.add(p);
                }

                result.count = filt.size();
                result.values = filt;
            }
            else {
                // add all objects
                synchronized (this) {
                    // A null or empty constraint returns the full originalItems list itself.
                    result.values = originalItems;
                    result.count = originalItems.size();
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Rebuilds the shown list from the results, skipping null entries and entries with
            // null names, then invalidates so list views redraw every row.
            filtered = (List<Package>) results.values;
            notifyDataSetChanged();
            clear();
            for (int i = 0, l = filtered.size(); i < l; i++) {
                Package p = filtered.get(i);
                if (p != null && p.getName() != null) add(p);
            }
            notifyDataSetInvalidated();
        }
    }

}
