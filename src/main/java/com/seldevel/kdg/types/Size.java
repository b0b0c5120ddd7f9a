package com.seldevel.kdg.types;

/**
 * Represents 2D size.
 */
public final class Size {
    /**
     * Width.
     */
    public final int width;

    /**
     * Height.
     */
    public final int height;

    /**
     * @param w Width.
     * @param h Height.
     */
    public Size(int w, int h) {
        // Immutable; values are stored without validation, so zero or negative sizes are accepted.
        this.width = w;
        this.height = h;
    }
}
