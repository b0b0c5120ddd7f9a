/*
 * Resolves a fixed set of catalog and container class names to the Class objects already loaded
 * alongside this SDK, so code handed this loader can look those types up by name. Under
 * ClassLoader's standard delegation, loadClass asks the parent first and calls findClass only when
 * that fails, so the mapping here is the fallback.
 */
package com.seldevel.sdk.logic;

import com.seldevel.sdk.catalog.Category;
import com.seldevel.sdk.catalog.CategoryChannel;
import com.seldevel.sdk.catalog.EPGChannel;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.catalog.MediaFile;
import com.seldevel.sdk.catalog.MediaPictureContainer;
import com.seldevel.sdk.catalog.MenuItem;
import com.seldevel.sdk.catalog.SeldevelCurrencyItem;
import com.seldevel.sdk.catalog.SeldevelPriceObject;
import com.seldevel.sdk.catalog.SeldevelTransaction;
import com.seldevel.sdk.utils.SeldevelKeyValueContainer;
import com.seldevel.sdk.utils.SeldevelMediaFileContainer;
import com.seldevel.sdk.utils.SeldevelUserKeyValueContainer;

/**
 * Built with the no-argument super constructor, so its parent is the system class loader.
 */
public final class SdkClassLoader extends ClassLoader {

	@Override
	protected final Class<?> findClass(String className) throws ClassNotFoundException {
        // Each branch compares against getName() of the very class it returns, so renaming or
        // moving a class keeps the match working; supporting another type means adding a branch
        // here.
        if (className.equals(Category.class.getName())) {
            return Category.class;
        } else if (className.equals(EPGChannel.class.getName())) {
            return EPGChannel.class;
        } else if (className.equals(EPGProgram.class.getName())) {
            return EPGProgram.class;
        } else if (className.equals(Media.class.getName())) {
            return Media.class;
        } else if (className.equals(MediaFile.class.getName())) {
            return MediaFile.class;
        } else if (className.equals(String.class.getName())) {
            return String.class;
        } else if (className.equals(MenuItem.class.getName())) {
            return MenuItem.class;
        } else if (className.equals(MediaPictureContainer.class.getName())) {
            return MediaPictureContainer.class;
        } else if (className.equals(SeldevelKeyValueContainer.class.getName())) {
            return SeldevelKeyValueContainer.class;
        } else if (className.equals(SeldevelMediaFileContainer.class.getName())) {
            return SeldevelMediaFileContainer.class;
        } else if (className.equals(CategoryChannel.class.getName())) {
            return CategoryChannel.class;
        } else if (className.equals(SeldevelCurrencyItem.class.getName())) {
            return SeldevelCurrencyItem.class;
        } else if (className.equals(SeldevelPriceObject.class.getName())) {
            return SeldevelPriceObject.class;
        } else if (className.equals(SeldevelTransaction.class.getName())) {
            return SeldevelTransaction.class;
        } else if (className.equals(SeldevelUserKeyValueContainer.class.getName())) {
            return SeldevelUserKeyValueContainer.class;
        }
		// Any other name goes to ClassLoader.findClass, which throws ClassNotFoundException.
		return super.findClass(className);
	}
}
