package com.seldevel.kdg.fragments.player;

/**
 * Plain holder of view edges and a scale/translate pair; edges default to 0.
 */
public final class VideoBounds {
    public int left = 0;
    public int top = 0;
    public int right = 0;
    public int bottom = 0;
    public float scaleX;
    public float scaleY;
    public float translateX;
    public float translateY;
}
