/*
 * Stand-in for the security message library: a catalog over a java.util.ResourceBundle.
 */
package com.lanvebex.vplmsecurity.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MsgCatalog {

	private final ResourceBundle _bundle;

	/**
	 * @throws MissingResourceException when no bundle of that name is on the classpath.
	 */
	public MsgCatalog(String bundleName) throws MissingResourceException {
		_bundle = ResourceBundle.getBundle(bundleName);
	}

	/**
	 * @return the message as it stands in the bundle.
	 * @throws MissingResourceException for an unknown key.
	 */
	public String getMessage(String key) throws MissingResourceException {
		return _bundle.getString(key);
	}

	/**
	 * @return the message with {0}, {1}, ... replaced by the parameters, as MessageFormat does.
	 * @throws MissingResourceException for an unknown key.
	 */
	public String getMessage(String key, String[] params) throws MissingResourceException {
		return MessageFormat.format(getMessage(key), (Object[]) params);
	}
}
