/*
 * Opens a FileCache in a named subfolder of the app's cache directory; if creation throws
 * IOException, the error is logged and cache stays null.
 */
package com.seldevel.sdk.utils;

import android.content.Context;

import com.seldevel.sdk.logic.SeldevelSDK;

import java.io.File;
import java.io.IOException;

public final class CacheManager
{

	private FileCache cache;

	public CacheManager(Context context, String cacheName)
	{
		try {

			cache = FileCache.create(new File(context.getCacheDir().getPath() + File.separator + cacheName));

		} catch (IOException e) {
			SeldevelSDK.getLogger().error(this.getClass().getSimpleName(), e.getMessage());
		}
	}

}
