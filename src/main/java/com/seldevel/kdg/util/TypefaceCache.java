/*
 * Loads the three bundled Roboto faces from assets on first request and keeps them in a static
 * SparseArray keyed by the requested int. Later calls reuse that one Typeface per key.
 */
package com.seldevel.kdg.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.SparseArray;

/**
 * Central managment of {@link android.graphics.Typeface}s,
 * to prevent multiple instances.
 */
public final class TypefaceCache {

	private static final SparseArray<Typeface> cache = new SparseArray<Typeface>(3);

	public static Typeface getTypeface(final Context ctx, final int typefaceValue) {
		// A cache hit returns without using ctx, so ctx is only read on the first load of each
		// key.
		Typeface tf = cache.get(typefaceValue);
		if (tf == null) {
			final AssetManager assetManager = ctx.getAssets();
			switch (typefaceValue) {
				case 0:
					tf = Typeface.createFromAsset(assetManager, "typeface/Roboto-Regular.ttf");
					break;

				case 1:
					tf = Typeface.createFromAsset(assetManager, "typeface/Roboto-Medium.ttf");
					break;

				case 2:
					tf = Typeface.createFromAsset(assetManager, "typeface/Roboto-Light.ttf");
					break;

				default:
					// Any value other than 0, 1 or 2 throws, and nothing is cached for it.
					throw new IllegalArgumentException("Unknown 'typeface' attribute value " + typefaceValue);
			}
			if (tf != null) {
				cache.put(typefaceValue, tf);
			}
		}
		return tf;
	}

	@Override
	protected final Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException(getClass().getSimpleName() + " doesn't support cloning().");
	}
}
