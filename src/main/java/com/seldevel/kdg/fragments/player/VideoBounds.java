package com.seldevel.kdg.fragments.player;

/**
 * Plain holder of a view's margins and size and a scale/translate pair; margins and size default to 0.
 */
public final class VideoBounds {
    public int leftMargin = 0;
    public int topMargin = 0;
    public int width = 0;
    public int height = 0;
    public float scaleX;
    public float scaleY;
    public float translateX;
    public float translateY;
}
