package com.seldevel.kdg.actionbar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * All the views involved in the action bar's search
 * 
 */
public final class SearchBarViews {
    /**
     * No logic here; action bars in this package read these fields directly.
     */
    protected ViewGroup searchContainer = null;
    
    protected EditText searchInput = null;
    
    protected ImageView searchIcon = null;
    
    protected View searchPanel = null;
}
