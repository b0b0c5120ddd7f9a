/*
 * Adapts an array of filter labels for a list: row 0 is a switch row, and each later row shows a
 * check icon only when its position equals selectedIndex. The switch starts from
 * MediaListManager's logged-in state when its view is first inflated, and on change it writes
 * loggedInOverride and notifies onToggleListener. Each row is sized to the item-height dimension,
 * and the last row gets extra bottom padding.
 */
package com.seldevel.kdg.epg.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.fragments.epg.EpgFragment;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.util.TypefaceCache;
import com.seldevel.kdg.widget.common.KDGSwitch;
import com.seldevel.kdg.widget.common.KDGTextView;

import java.util.ArrayList;
import java.util.Arrays;

public final class EpgFilterAdapter extends ArrayAdapter<String> {
    private Context context;

    /**
     * A separate copy of the constructor's array, used for the row titles.
     */
    private ArrayList<String> filterNames = new ArrayList<>();
    /**
     * Starts at 1, the first row after the switch row; row 0 can never show the check.
     */
    public int selectedIndex = 1;

    /**
     * Extra pixels added below the last row only.
     */
    public int itemBottomPadding;
    public EpgFragment.FilterChangeListener onToggleListener;

    public EpgFilterAdapter(Context context, String[] objects) {
        super(context, R.layout.fragment_epg_filter_list_item, objects);

        filterNames.addAll(Arrays.asList(objects));

        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int visibility;
        final int typefaceStyle;

        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without a parent, so the view has no layout params until the branches below
            // create them.
            convertView = inflater.inflate(R.layout.fragment_epg_filter_list_item, null);

            ViewHolder holder = new ViewHolder();
            holder.titleView = (KDGTextView)convertView.findViewById(R.id.textView_filter_name);
            holder.checkIcon = (ImageView)convertView.findViewById(R.id.imageView_filter_checked);
            holder.toggleSwitch = (KDGSwitch)convertView.findViewById(R.id.show_dvr_toggle);

            convertView.setTag(holder);

            // The switch is set up only when a view is inflated, so a recycled view keeps its
            // current switch state.
            final boolean isEnabled = MediaListManager.getInstance().isLoggedIn();
            holder.toggleSwitch.setOn(isEnabled);
            holder.toggleSwitch.setEnabled(isEnabled);
            holder.toggleSwitch.setOnValueChangeListener(new KDGSwitch.OnValueChangeListener() {
                @Override
                public void onValueChanged(final boolean value) {
                    MediaListManager.getInstance().loggedInOverride = value;

                    if (onToggleListener != null) {
                        onToggleListener.onChanged(value);
                    }
                }
            });
        }

        ViewHolder holder = (ViewHolder)convertView.getTag();
        holder.titleView.setText(filterNames.get(position));

        AbsListView.LayoutParams layoutParams;
        // Row 0 always takes this branch, even in a one-row list, so it never gets the extra
        // bottom padding.
        if (position == 0) {
            holder.checkIcon.setVisibility(View.INVISIBLE);
            holder.titleView.setTypeface(TypefaceCache.getTypeface(getContext(), 2));

            holder.toggleSwitch.setVisibility(View.VISIBLE);

            layoutParams = (AbsListView.LayoutParams)convertView
                    .getLayoutParams();
            if (layoutParams == null) {
                // -1 is MATCH_PARENT for width and height; the height is replaced just below.
                layoutParams = new AbsListView.LayoutParams(-1, -1);
            }

            layoutParams.height = convertView.getResources()
                    .getDimensionPixelSize(R.dimen.epg_filter_item_height);
            convertView.setPadding(0, 0, 0, 0);
        } else {
            holder.toggleSwitch.setVisibility(View.GONE);

            visibility = position == selectedIndex ? View.VISIBLE : View.INVISIBLE;
            // The selected row uses TypefaceCache style 0 and all others style 2.
            typefaceStyle = position == selectedIndex ? 0 : 2;

            holder.checkIcon.setVisibility(visibility);
            holder.titleView.setTypeface(TypefaceCache.getTypeface(getContext(), typefaceStyle));


            layoutParams = (AbsListView.LayoutParams)convertView
                    .getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new AbsListView.LayoutParams(-1, -1);
            }

            // Height grows by the padding, and the padding sits at the bottom, so the content
            // keeps its normal size: for example 48 px plus 16 px gives 64 px with 48 px of
            // content.
            if (position == getCount() - 1) {
                int normalHeight = convertView.getResources()
                        .getDimensionPixelSize(R.dimen.epg_filter_item_height);

                layoutParams.height = normalHeight + itemBottomPadding;
                convertView.setPadding(0, 0, 0, itemBottomPadding);
            } else {
                layoutParams.height = convertView.getResources()
                        .getDimensionPixelSize(R.dimen.epg_filter_item_height);
                convertView.setPadding(0, 0, 0, 0);
            }
        }

        // Applied on every call so a recycled view loses the height or padding of its previous
        // position.
        convertView.setLayoutParams(layoutParams);
        return convertView;
    }

    /**
     * Cached in the row's tag so getView does not look views up again on reuse.
     */
    static final class ViewHolder {
        KDGTextView titleView;
        ImageView checkIcon;

        KDGSwitch toggleSwitch;
    }
}
