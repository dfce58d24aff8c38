/*
 * Stand-in for the security trace library: only the members that the mask compiler calls.
 */
package com.lanvebex.plmsecurity.util;

public class Logger {

	private final String _name;

	private Logger(String name) {
		_name = name;
	}

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	/**
	 * The trace level is read from the system property "<name>.trace", such as
	 * -DMaskCompiler.trace=2, and is 0 when unset.
	 */
	public boolean isTracing(int level) {
		return level <= Integer.getInteger(_name + ".trace", 0).intValue();
	}

	public void traceText(String text) {
		System.out.println(text);
	}
}
