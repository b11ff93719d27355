/*
 * Holds the shared debug switch read by the root classes.
 */
package com.braratec.apps.lib.root;

public final class RootConfig {
	public static final boolean DEBUG = false;
}
