/*
 * Locates a flat list row in sectioned data by its section index, its row index within the section
 * (-1 for headers) and the section's item count.
 */
package com.seldevel.kdg.widget.sectionview;

public final class SectionPosition {
    public final int sectionIndex;
    private final int section;
    public final int rowIndex;
    private final int sectionSize;
    private final int sectionItemCount;

    public SectionPosition(int position, int section, int numberOfSections) {
        this(position, section, -1, numberOfSections, 0);
    }

    public SectionPosition(int position, int section, int row, int numberOfSections, int numberOfItemsInSection) {
        this.section = position;
        this.sectionIndex = section;
        this.rowIndex = row;
        this.sectionSize = numberOfSections;
        this.sectionItemCount = numberOfItemsInSection;
    }

    public boolean isHeader() {
        return rowIndex == -1;
    }

    public boolean isLastInSection() {
        // Headers built with the three-argument constructor have a count of 0, so -1 == 0 - 1 and
        // they also count as last.
        return rowIndex == sectionItemCount - 1;
    }
}
