/*
 * Inflates one metadata row layout and exposes its root as view, which the caller must attach
 * itself. setName and setValue write into the two text views found in that layout.
 */
package com.seldevel.kdg.metadata;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.widget.common.KDGTextView;

public final class MetadataItemView {
    private KDGTextView nameView;
    private KDGTextView valueView;

    public View view;

    public MetadataItemView(Context context) {
        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, so layout params come from the container the caller adds the
        // view to.
        view = inflater.inflate(R.layout.epg_infodialog_metadata_item, null);
        nameView = (KDGTextView)view.findViewById(R.id.program_metd_param_name);
        valueView = (KDGTextView)view.findViewById(R.id.program_metd_param_value);
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    public void setValue(String value) {
        valueView.setText(value);
    }
}
