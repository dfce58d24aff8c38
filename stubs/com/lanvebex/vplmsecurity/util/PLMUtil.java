/*
 * Stand-in for the security utility library: only the members that the mask compiler calls.
 */
package com.lanvebex.vplmsecurity.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

public final class PLMUtil {

	private PLMUtil() {
	}

	/**
	 * Splits on the literal separator; empty pieces at the end are dropped, so "a/" gives {"a"}.
	 */
	public static String[] split(String s, String sep) {
		return s.split(Pattern.quote(sep));
	}

	/**
	 * Replaces every occurrence of the literal text from.
	 */
	public static String replaceAll(String s, String from, String to) {
		return s.replace(from, to);
	}

	/**
	 * @param path		a file path, relative to the working directory or absolute.
	 * @param bEncoded	not used by this stand-in: the URL is always built from the file.
	 * @return the file's URL.
	 */
	public static URL toURL(String path, boolean bEncoded) throws MalformedURLException {
		return new File(path).toURI().toURL();
	}
}
