/*
 * Narrows the comparator base to EPG programs, so program orderings share one type.
 */
package com.seldevel.kdg.comparators;

import com.seldevel.sdk.catalog.EPGProgram;

public abstract class ProgramComparatorBase extends ComparatorBase<EPGProgram> { }
