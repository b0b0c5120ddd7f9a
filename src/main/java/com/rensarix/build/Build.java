/*
 * Returns fixed build metadata as constants and joins them into one display string.
 */
package com.rensarix.build;

public class Build
{
	public static String BuildGitHash()
	{
	    return "1bdc864";
	}

	public static boolean IsDebug() { return false; }

	public static String Version()
	{
	   return "1.0.8";
	}

	public static String CurrentBuildDate()
	{
	   return CurrentDate();
	}

    public static String VersionString()
    {
        // Builds "v" + version + "-" + hash + " (" + build date + ")", where the date comes from
        // CurrentDate through CurrentBuildDate.
        return "v" + Version() + "-" + BuildGitHash() + " (" + CurrentBuildDate() + ")";
    }

	public static String CurrentDate()
	{
        return "2015-08-20 12:09:51:051 ADT";
	}
}
