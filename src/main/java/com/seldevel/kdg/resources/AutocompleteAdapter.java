/*
 * Backs a list widget with suggestions and a query that the caller sets directly through public
 * fields. getView reuses a row when the list offers one. It finds the first case-insensitive
 * occurrence of the query in the suggestion and bolds that range with a span; a row with no match
 * shows plain text.
 */
package com.seldevel.kdg.resources;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.kabeldeutschland.tvapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the autocomplete suggestions of the current query; the typed part is shown in bold.
 */
public final class AutocompleteAdapter extends BaseAdapter {

    /**
     * The caller fills this list. After changing it, the caller must call notifyDataSetChanged,
     * because BaseAdapter gets no notice of direct edits.
     */
    public final List<String> suggestions = new ArrayList<>();
    public String query = "";
    private final LayoutInflater inflater;

    public AutocompleteAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Object getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_autocomplete_item, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.autocomplete_text);
        String suggestion = suggestions.get(position);
        SpannableString span = new SpannableString(suggestion);
        if (query != null && !query.isEmpty()) {
            // Both strings are lowercased in the default locale, so the query "tat" is found at 0
            // in "Tatort" and "Tat" is shown in bold.
            int start = suggestion.toLowerCase(Locale.getDefault()).indexOf(query.toLowerCase(Locale.getDefault()));
            if (start >= 0) {
                // The end is clamped to the suggestion's length, so the span never runs past the
                // text.
                span.setSpan(new StyleSpan(Typeface.BOLD), start, Math.min(start + query.length(), suggestion.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        text.setText(span);
        return convertView;
    }
}
