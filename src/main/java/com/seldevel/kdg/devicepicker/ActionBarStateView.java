/*
 * Drives a small action-bar header that shows a progress spinner, an optional tinted icon, a title
 * and a down arrow according to a chosen ActionBarState. The constructor looks up the child views
 * of the given layout and builds three preset states into static fields shared by all instances,
 * so constructing another view replaces them. setState copies a state's fields onto whichever
 * child views were found and reveals the header through setVisible, which the locked flag can hold
 * back. The fetching preset is shown only until some state has been applied.
 */
package com.seldevel.kdg.devicepicker;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.R;

/**
 * Class handling the action bar state view.
 */
public class ActionBarStateView {
    public static final String TAG = "com.seldevel.kdg.a.a.b";


    /**
     * Root layout passed to the constructor; it supplies the Context for strings, colors and
     * drawables and receives the visibility, layout params and click listener.
     */
    public View view;
    /**
     * Becomes true on the first applied state; from then on the fetching preset is ignored, so a
     * spinner never replaces a real result.
     */
    public boolean stateApplied;
    /**
     * While true, setVisible(true) is ignored but hiding still works; setState still replaces the
     * content without revealing the header.
     */
    public boolean locked;

    /**
     * Child views stay null if the layout lacks them, which is why setState checks each one before
     * use.
     */
    private ProgressBar progressBar;

    private TextView titleText;
    private ImageView leftImage;
    private ImageView downArrow;

    /**
     * Presets rebuilt on every constructor call; setState compares against stateFetching by
     * reference, so callers must pass the current static instance.
     */
    public static ActionBarState stateFetching;
    public static ActionBarState stateNoDvr;
    public static ActionBarState stateNoDefaultProfile;

    public ActionBarStateView(View baseView) {
        progressBar = (ProgressBar) baseView.findViewById(R.id.progressBar);
        titleText = (TextView) baseView.findViewById(com.kabeldeutschland.tvapp.R.id.kdsp_action_bar_text);
        leftImage = (ImageView) baseView.findViewById(com.kabeldeutschland.tvapp.R.id.kdsp_action_bar_left_image);
        downArrow = (ImageView) baseView.findViewById(com.kabeldeutschland.tvapp.R.id.kdsp_action_bar_down_arrow);

        view = baseView;
        stateApplied = false;

        ActionBarState state;

        // Creating the states for the view
        state = new ActionBarState();
        state.showProgress = true;
        state.text = view.getContext().getString(com.kabeldeutschland.tvapp.R.string.kdsp_action_bar_state_fetching);
        state.textColor = ContextCompat.getColor(view.getContext(), com.kabeldeutschland.tvapp.R.color.text_color);
        stateFetching = state;

        state = new ActionBarState();
        state.showIcon = true;
        state.text = view.getContext().getString(com.kabeldeutschland.tvapp.R.string.kdsp_action_bar_state_no_dvr);
        state.textColor = ContextCompat.getColor(view.getContext(), com.kabeldeutschland.tvapp.R.color.sub_text_color);
        state.iconColor = ContextCompat.getColor(view.getContext(), com.kabeldeutschland.tvapp.R.color.sub_text_color);
        state.iconDrawable = ContextCompat.getDrawable(view.getContext(), com.kabeldeutschland.tvapp.R.drawable.dvr_icon_no_dvr);
        stateNoDefaultProfile = state;

        state = new ActionBarState();
        state.showIcon = true;
        state.text = view.getContext().getString(com.kabeldeutschland.tvapp.R.string.kdsp_action_bar_state_no_default_profile);
        state.textColor = ContextCompat.getColor(view.getContext(), com.kabeldeutschland.tvapp.R.color.sub_text_color);
        state.iconColor = ContextCompat.getColor(view.getContext(), com.kabeldeutschland.tvapp.R.color.sub_text_color);
        state.iconDrawable = ContextCompat.getDrawable(view.getContext(), com.kabeldeutschland.tvapp.R.drawable.dvr_icon_offline);
        stateNoDvr = state;
    }

    public final void setVisible(boolean visible) {
        if (locked && visible) {
            return;
        }

        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public final void setState(ActionBarState state) {
        // The fetching state is applied only while no state has been applied yet
        if (state != ActionBarStateView.stateFetching || !stateApplied) {
            // Runs before stateApplied is set; when locked the header stays hidden while the child
            // views below are still updated.
            setVisible(true);

            stateApplied = true;

            if (progressBar != null) {
                progressBar.setVisibility(state.showProgress ? View.VISIBLE : View.GONE);
            }

            if (leftImage != null) {
                leftImage.setVisibility(state.showIcon ? View.VISIBLE : View.GONE);

                // Tints the state's drawable with iconColor before it is set on the image; a state
                // with no drawable leaves the image view empty.
                if (state.iconDrawable != null) {
                    state.iconDrawable.clearColorFilter();
                    state.iconDrawable.setColorFilter(state.iconColor, PorterDuff.Mode.CLEAR);
                    state.iconDrawable.setColorFilter(state.iconColor, PorterDuff.Mode.SRC_ATOP);
                }

                leftImage.setImageDrawable(state.iconDrawable);
            }

            if (downArrow != null) {
                downArrow.setVisibility(state.showDownArrow ? View.VISIBLE : View.GONE);
            }

            if (titleText != null) {
                titleText.setText(state.text);
                // A textColor of -1 counts as unset and falls back to the text_color resource;
                // because -1 is also opaque white as an ARGB int, pure white cannot be requested
                // this way.
                titleText.setTextColor(state.textColor != -1 ? state.textColor : titleText.getResources().getColor(com.kabeldeutschland.tvapp.R.color.text_color));
            }
        }
    }

    /**
     * Assumes the root view sits in a RelativeLayout; layout params from any other parent make
     * this cast throw ClassCastException.
     */
    public final RelativeLayout.LayoutParams getLayoutParams() {
        return (RelativeLayout.LayoutParams) view.getLayoutParams();
    }

    /**
     * Attaches the listener to the whole header, so a tap anywhere on it is reported.
     */
    public final void setOnClickListener(View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * Class defining an action bar state.
     */
    public final class ActionBarState {
        /**
         * Defaults give a plain title with the down arrow and no spinner or icon; being an inner
         * class, a state can only be created with an enclosing ActionBarStateView.
         */
        public boolean showProgress = false;
        public boolean showIcon = false;
        public boolean showDownArrow = true;

        public String text = "";
        /**
         * -1 marks no chosen text color and triggers the resource fallback in setState; iconColor
         * has no such fallback and is applied as given.
         */
        public int textColor = -1;
        public int iconColor = -1;

        public Drawable iconDrawable;
    }
}
