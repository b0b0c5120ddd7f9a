/*
 * Empty generic base for the app's comparators; it adds nothing to Comparator.
 */
package com.seldevel.kdg.comparators;

import java.util.Comparator;

public abstract class ComparatorBase<T> implements Comparator<T> { }
