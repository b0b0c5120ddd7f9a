/*
 * Holds one programme's info page. After inflation it looks up its title, subtitle, description,
 * time, metadata and scroll child views, so the list adapter can fill them directly through
 * package-visible fields.
 */
package com.seldevel.kdg.fragments.player.info;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.widget.common.KDGTextView;
import com.seldevel.kdg.widget.common.MetadataView;
import com.seldevel.kdg.widget.infopanel.DescriptionView;

public class ProgramInfoView extends RelativeLayout {

    /**
     * These are package-private so ProgramListAdapter can set them without getters, and they stay
     * null until onFinishInflate runs.
     */
    KDGTextView titleView;
    KDGTextView subtitleView;
    DescriptionView descriptionView;
    KDGTextView timeView;
    MetadataView metadataView;
    ScrollView scrollView;

    public ProgramInfoView(Context context) {
        super(context);
    }

    public ProgramInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgramInfoView(Context context,
                           AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Each cast assumes the inflated layout holds a view of that type under the id, and a
        // missing id leaves the field null.
        titleView = (KDGTextView) findViewById(R.id.player_infopanel_program_title);
        subtitleView = (KDGTextView) findViewById(R.id.player_infopanel_program_subtitle);
        descriptionView = (DescriptionView) findViewById(R.id.player_infopanel_synopsis_desc);
        timeView = (KDGTextView) findViewById(R.id.player_infopanel_program_time);
        metadataView = (MetadataView) findViewById(R.id.meta_container);
        scrollView = (ScrollView) findViewById(R.id.scrollview);
    }

}
