package com.rensarix.utils.url;

import com.rensarix.communication.amp.client.AmpClient.AMPConfigurationResultEvent;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * General Url that fakes what a URL class could do if it could handle http://Ip_address:port on Android.
 *
 */
public final class Url {
	private static Pattern prefixPattern = Pattern.compile("^(?:http|https)\\:\\/\\/[A-Z0-9\\.\\:\\-\\x5F]+", 2 | Pattern.DOTALL);
	/**
	 * Anchored on the scheme, so a relative string never yields a host.
	 */
	private static Pattern hostPattern = Pattern.compile("(?:^(?:http|https)\\:\\/\\/)([A-Z0-9\\.\\-\\x5F]*)(?:\\:\\d+\\/?|\\/?)", 2 | Pattern.DOTALL);
	private static Pattern pathPattern = Pattern.compile("(?:(?:http|https)\\:\\/\\/[A-Z0-9\\.\\-\\x5F]*)?(?:\\:\\d+)?(\\/.*)", 2);
	private static Pattern schemePattern = Pattern.compile("^(?:http|https)\\:\\/\\/", 2 | Pattern.DOTALL);
	private static Pattern portPattern = Pattern.compile("(?:^(?:http|https)\\:\\/\\/[A-Z0-9\\.\\-\\x5F]*)\\:(\\d+)\\/?", 2);
	private static Pattern directoryPattern = Pattern.compile("(.*\\/)(.*)", 2);
	private static Pattern schemeCapturePattern = Pattern.compile("^(http|https)\\:\\/\\/", 2);
	private String url;

	/**
	 * Create an instance of a Url string.
	 * @param url the raw string to use.
	 */
	public Url(String url) {
		this.url = url;
	}

	@Override
	public int hashCode() {
		// Hashes only url, as equals compares only url; a null url hashes without throwing.
		return Arrays.hashCode(new Object[] {this.url});
	}

	@Override
	public boolean equals(Object that) {
		if (this == that) {
			return true;
		}
		if ((that == null) || (getClass() != that.getClass())) {
			return false;
		}
		Url other = (Url)that;
		return AMPConfigurationResultEvent.equal(this.url, other.url);
	}

	/**
	 * Get the host name as part of the Url: http://server.com/directory/file.aspx would return server.com
	 * 
	 * @return the host name, or an empty string if there is no host name.
	 */
	public String getHost() {
		Matcher m = hostPattern.matcher(this.url);
		if (m.find()) {
			return m.group(1);
		}
		return "";
	}

	/**
	 * Get the path component of the URL: http://server.com/directory/file.aspx would return /directory/file.aspx
	 * 
	 * @return the path, never return null.
	 */
	public String getPath() {
		if (isAbsolute()) {
			Matcher m = pathPattern.matcher(this.url);
			if (m.find()) {
				return m.group(1);
			}
			return "";
		}
		String tmp = this.url;
		if (!tmp.startsWith("/")) {
			tmp = "/" + tmp;
		}
		Matcher m = pathPattern.matcher(tmp);
		if (m.find()) {
			return m.group(1);
		}
		return "";
	}

	/**
	 * Return the prefix portion of the domain and schema, the http://host.com part.
	 * 
	 * @return the scheme and host of a given URL, or an empty string if there is none.
	 */
	public String getPrefix() {
		Matcher m = prefixPattern.matcher(this.url);
		if (m.find()) {
			return m.group(0);
		}
		return "";
	}

	/**
	 * Return just the scheme.
	 * 
	 * @return the string representation of the scheme.
	 */
	public String getScheme() {
		Matcher m = schemeCapturePattern.matcher(this.url);
		if (m.find()) {
			return m.group(1);
		}
		return "";
	}

	/**
	 * Return true if the scheme is https.
	 * 
	 * @return true if the scheme is https.
	 */
	public boolean isHttps() {
		return getScheme().equals("https");
	}

	/**
	 * Return the port number or default port number.
	 * 
	 * @return the port scheme, attempt to determine the actual port number to use. This could be computed from the scheme specified.
	 */
	public int getPort() {
		Matcher m = portPattern.matcher(this.url);
		if (m.find()) {
			return Integer.parseInt(m.group(1));
		}
		//Default HTTP port
		if (isHttps()) {
			return 443;
		}
		return 80;
	}

	/**
	 * Is this an absolute Url?
	 * 
	 * @return true if absolute:, false otherwise.
	 */
	public boolean isAbsolute() {
		Matcher m = schemePattern.matcher(this.url);
		return m.find();
	}

	/**
	 * Return a URL with only the prefix replaced with a new prefix.
	 * 
	 * @param prefix - the new prefix for the url.
	 * @return a new Url with the replaced prefix.
	 */
	public Url replacePrefix(String prefix) {
		Matcher m = prefixPattern.matcher(this.url);
		// With no prefix match the url comes back unchanged. replaceFirst reads '$' and '\' in
		// prefix as group references and escapes.
		return new Url(m.replaceFirst(prefix));
	}

	private String getDirectory() {
		Matcher m = directoryPattern.matcher(getPath());
		if (m.find()) {
			return m.group(1);
		}
		return "";
	}

	/**
	 * Resolve a url with an absolute.
	 * @param href the url to resolve.
	 * @return the url
	 */
	public Url resolve(Url href) {
		if (href.isAbsolute()) {
			return href;
		}
		// A root-relative reference keeps only this url's scheme and host.
		if (href.url.startsWith("/")) {
			return new Url(getPrefix() + href.url);
		}
		try {
			// cut starts at the number of pieces in this url's directory. Each ".." in href's
			// directory drops one trailing base piece. The first copy_css pieces of href are
			// skipped, which assumes the ".." pieces come first.
			String[] host_elements = Iterables.toArray(Splitter.on('/').omitEmptyStrings().split(getDirectory()), String.class);
			String[] relative_elements = Iterables.toArray(Splitter.on('/').omitEmptyStrings().split(href.getDirectory()), String.class);
			int cut = host_elements.length;
			int copy_css = 0;
			for (int i = 0; i < relative_elements.length; i++) {
				if (relative_elements[i].equalsIgnoreCase("..")) {
					cut--;
					copy_css++;
				}
			}
			StringBuilder sb = new StringBuilder();
			sb.append('/');
			for (int i = 0; i < cut; i++) {
				sb.append(host_elements[i]);
				sb.append('/');
			}
			for (int i = copy_css; i < relative_elements.length; i++) {
				// "." names the current directory and adds nothing.
				if (relative_elements[i].equals(".")) {
					continue;
				}
				sb.append(relative_elements[i]);
				sb.append('/');
			}
			String new_prefix = getPrefix();
			String new_path = sb.toString();
			String new_file = "";
			// Group 2 is the text after the last '/', which is the file name.
			Matcher m = directoryPattern.matcher(href.getPath());
			if (m.find()) {
				new_file = m.group(2);
			}

			String complete_new_path = new_prefix + new_path + new_file;

			return new Url(complete_new_path);
		} catch (Exception ex) {
			// resolution failed, fall back to this url
		}
		return this;
	}

	public String toString() {
		return this.url;
	}
}
