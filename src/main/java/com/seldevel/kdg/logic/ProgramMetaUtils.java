/*
 * Reads the metadata of an EPGProgram and turns it into display data, either rows added to a
 * LinearLayout or a list of MetadataItem. Values for a key come from the program's tags, and from
 * its metatags only when the tags have none. Each key name is also looked up in StringResources to
 * get its label. buildMetaGroups keeps the first value for singleValueKeys and all values for
 * multiValueKeys, while the view helpers take the key list and a first-only choice from the
 * caller.
 */
package com.seldevel.kdg.logic;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.seldevel.kdg.metadata.MetadataItem;
import com.seldevel.kdg.metadata.MetadataItemView;
import com.seldevel.kdg.util.StringResources;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.utils.SeldevelKeyMultiValueContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Utilities for dealing with EpgProgram metadata
 */
public final class ProgramMetaUtils
{
    /**
     * The order of these lists sets the order of the items that buildMetaGroups produces.
     */
    public static final List<String> singleValueKeys =
            Collections.unmodifiableList(Arrays.asList("genre", "country", "year", "season"));
    public static final List<String> multiValueKeys =
            Collections.unmodifiableList(Arrays.asList("director", "actors"));

    /**
     * Reads getMeta directly, without the tag lookup; gives "" when the program is null or the key
     * has no values.
     */
    public static String getFirstMeta(final EPGProgram p, final String metaKey)
    {
        String s = "";
        if (p != null) {
            List<String> values = p.getMeta(metaKey);
            if (values != null) s = values.isEmpty() ? "" : values.get(0);
        }
        return s;
    }

    /**
     * A key with a null or empty list in tags falls through to metatags; null means neither has a
     * value. program must not be null.
     */
    private static List<String> getTagValues(final EPGProgram program, final String key)
    {
        SeldevelKeyMultiValueContainer tags;
        List<String> values;
        // try with tags - metatags
        tags = program.getTags();
        if (tags != null)
        {
            values = tags.getValues(key);
            if (values != null && !values.isEmpty()) return values;
        }
        tags = program.getMetaTags();
        if (tags != null)
        {
            values = tags.getValues(key);
            if (values != null && !values.isEmpty()) return values;
        }
        return null;
    }

    /**
     * One row per key that has values, showing only its first value; a null program or key list
     * adds nothing.
     */
    public static void addFirstValueViews(final Context context, final LinearLayout layout, final EPGProgram program,
                                          final List<String> valueKeys)
    {
        if (program != null && valueKeys != null) addMetaViews(context, layout, program, valueKeys, true);
    }

    public static void addAllValueViews(final Context context, final LinearLayout layout, final EPGProgram program,
                                        final List<String> valueKeys)
    {
        if (program != null && valueKeys != null) addMetaViews(context, layout, program, valueKeys, false);
    }

    private static void addMetaViews(final Context context, final LinearLayout layout, final EPGProgram program,
                                     final List<String> valueKeys, final boolean onlyFirst)
    {
        if (program == null || valueKeys == null) return;
        for (final String key : valueKeys)
        {
            List<String> values = getTagValues(program, key);
            // Keys without values add no row, so rows follow valueKeys with those keys skipped.
            if (values != null && !values.isEmpty())
            {
                if (onlyFirst) // only first entries
                {
                    final View metaRow = createMetaRow(context,
                            StringResources.getStringByName(context, key), values.get(0));
                    layout.addView(metaRow);
                }
                else // Multiple values
                {
                    // Every value is followed by a newline, the last one included: ["A", "B"]
                    // becomes "A\nB\n".
                    String valuesString = "";
                    for (int i = 0, size = values.size(); i < size; i++)
                    {
                        valuesString = valuesString.concat(values.get(i)).concat("\n");
                    }
                    final View metaRow = createMetaRow(context,
                            StringResources.getStringByName(context, key), valuesString);
                    layout.addView(metaRow);
                }
            }
        }
    }

    private static View createMetaRow(final Context context, final String name, final String value)
    {
        final MetadataItemView metaView = new MetadataItemView(context);
        metaView.setName(name);
        metaView.setValue(value);
        // Returns the view field of the MetadataItemView, not the MetadataItemView object.
        return metaView.view;
    }

    /**
     * All single-value items come first, then the multi-value ones, and keys without values are
     * skipped: genre, year and actors give [genre, year, actors]. A null program gives an empty
     * list.
     */
    public static ArrayList<MetadataItem> buildMetaGroups(final Context context, final EPGProgram program)
    {
        final ArrayList<MetadataItem> metadataList = new ArrayList<MetadataItem>();

        if (program == null) return metadataList; // metadataList is empty here

        for (final String single : singleValueKeys)
        {
            final List<String> values = getTagValues(program, single);

            if (values == null || values.isEmpty()) continue;

            final ArrayList<String> singleValue = new ArrayList<String>(1);
            singleValue.add(values.get(0));

            metadataList.add(new MetadataItem(StringResources.getStringByName(context, single), singleValue));
        }

        for (final String multiple : multiValueKeys)
        {
            final List<String> values = getTagValues(program, multiple);

            if (values == null || values.isEmpty()) continue;

            // Values are copied, so the MetadataItem does not hold the program's own list.
            final ArrayList<String> multipleValues = new ArrayList<String>();
            for (int i = 0, length = values.size(); i < length; ++i)
                multipleValues.add(values.get(i));

            metadataList.add(new MetadataItem(StringResources.getStringByName(context, multiple), multipleValues));
        }

        return metadataList;
    }
}
