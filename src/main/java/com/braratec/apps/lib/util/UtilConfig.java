/*
 * Holds the compile-time debug flag that utility classes such as SystemUtils copy.
 */
package com.braratec.apps.lib.util;

public final class UtilConfig {
    public static final boolean DEBUG = false;
}
