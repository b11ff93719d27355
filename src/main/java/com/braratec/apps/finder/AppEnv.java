/*
 * Holds one compile-time switch, set to false in this build.
 */
package com.braratec.apps.finder;

public final class AppEnv {
	public final static boolean DEBUG = false;
}
