package com.seldevel.kdg.logic.filter;

/**
 * Functional interface for filter pattern.
 */
public interface Predicate<T>
{
    /**
     * Returns true to keep the element.
     */
    public boolean test(T element);
}
