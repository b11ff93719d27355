/*
 * Reads the name of the running process from /proc/self/cmdline and returns it as a string, or
 * null when nothing could be read.
 */
package com.braratec.apps.lib.util;

import android.util.Log;

import java.io.FileInputStream;

public final class SystemUtils {
    private static final String TAG = SystemUtils.class.getName();
    private static final boolean DEBUG = UtilConfig.DEBUG;

    public static String getCurrentProcessName() {
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/self/cmdline");
            byte[] temp = new byte[32];
            int i = 0;
            int b = 0;
            // Copies bytes until the first NUL or end of stream (read returns 0 or -1), or until
            // 32 bytes are read, so longer names are cut to 32 bytes.
            while ((b = in.read()) > 0 && i < temp.length) {
                temp[i++] = (byte) b;
            }
            // A read that yields no bytes falls through to the null return.
            if (i > 0) {
                return new String(temp, 0, i, "UTF-8");
            }
        } catch (Exception e) {
            Log.e(TAG, "",e);
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (Exception e2) {

                }
        }
        return null;
    }

}
