/*
 * Stand-in for the system utility library: only the member that the mask compiler calls.
 */
package com.matrixone.jsystem.util;

public final class Sys {

	private Sys() {
	}

	/**
	 * @return the environment variable, or null when it is not set.
	 */
	public static String getEnvEx(String name) {
		return System.getenv(name);
	}
}
