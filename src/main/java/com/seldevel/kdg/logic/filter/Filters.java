/*
 * Returns a new ArrayList of the elements the predicate accepts, each tested and kept in the
 * input's iteration order.
 */
package com.seldevel.kdg.logic.filter;

import java.util.ArrayList;
import java.util.Collection;

public final class Filters
{
    public static <T> Collection<T> filter(Collection<T> elements, Predicate<T> filter)
    {
        final Collection<T> toReturn = new ArrayList<T>();
        for (final T e : elements)
            if (filter.test(e)) toReturn.add(e);
        return toReturn;
    }
}
