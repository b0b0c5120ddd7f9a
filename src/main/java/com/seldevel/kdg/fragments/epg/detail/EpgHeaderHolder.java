/*
 * Looks up the header views of the EPG detail screen once and keeps them in package-visible fields
 * that the fragment uses directly.
 */
package com.seldevel.kdg.fragments.epg.detail;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.kabeldeutschland.tvapp.R;

public final class EpgHeaderHolder {

    View header;
    TextView titleView;
    View dayLayout;
    TextView detailView;
    ImageView arrowView;
    ImageView favoriteView;
    Button actionButton;

    public EpgHeaderHolder(View header) {
        this.header = header;
        // With a null header every view field stays null, and an id missing from the layout leaves
        // its field null, since findViewById returns null.
        if (header != null) {
            titleView = (TextView) this.header.findViewById(R.id.textView_title);
            detailView = (TextView) this.header.findViewById(R.id.textView_detail);
            arrowView = (ImageView) this.header.findViewById(R.id.imageView_arrow);
            favoriteView = (ImageView) this.header.findViewById(R.id.imageView_favorite);
            actionButton = (Button) this.header.findViewById(R.id.button_action);
            dayLayout = this.header.findViewById(R.id.linearLayout_day);
        }
    }

}
