/*
 * Makes sure the cache directory exists, then wraps it; instances can only be had through create.
 */
package com.seldevel.sdk.utils;

import java.io.File;
import java.io.IOException;

/**
 * A cache kept as files in one directory, which create() makes when it is missing.
 */
public final class FileCache
{

	private final File directory;

	private FileCache(File directory)
	{
		this.directory = directory;
	}

	public static FileCache create(File directory) throws IOException
	{
		// An existing directory is reused as it is. mkdirs also creates missing parents. A regular
		// file at the path fails both checks and throws.
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Cannot create cache directory " + directory.getPath());
		}
		return new FileCache(directory);
	}

}
