/*
 * Declares a log sink that receives one entry: priority, tag, message and optional throwable.
 */
package com.braratec.apps.lib.logger;

public interface LogNode {
    public void println(int priority, String tag, String msg, Throwable tr);
}
