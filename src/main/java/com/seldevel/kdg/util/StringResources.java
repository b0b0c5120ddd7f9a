package com.seldevel.kdg.util;

import android.content.Context;

public final class StringResources {

    /**
     * Returns a string value
     * property
     *
     * @param context context
     * @param name key name
     * @return string
     */
    public static String getStringByName(final Context context, final String name) {
        String retVal = "";

        // Returns "" when context or name is null, or when no string resource has that name,
        // because getIdentifier returns 0.
        if (context != null && name != null) {
            int resourceId = getResourceId(context, name);
            if (resourceId > 0) {
                retVal = context.getResources().getString(resourceId);
            }
        }
        return retVal;
    }


    /**
     * Returns resource id
     *
     * @param context context
     * @param name key name
     * @return resource id
     */
    private static int getResourceId(final Context context, final String name) {
        // Searches only the "string" type in the app's own package.
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
