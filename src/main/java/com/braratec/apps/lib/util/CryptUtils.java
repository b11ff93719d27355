/*
 * Computes MD5 digests of strings or stream contents as lowercase hex, and decompresses gzip byte
 * arrays in memory. Both digest helpers pass their raw digest through bytesToHexString, which
 * writes two characters per byte. Failures come back as an empty string, null or a printed stack
 * trace rather than as an exception.
 */
package com.braratec.apps.lib.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

public final class CryptUtils {
    private static final String TAG = "cus";
    private static final boolean DEBUG = false;

    /**
     * Get the MD5 digest of a string as lowercase hex.
     */
    public static String getMD5(String input) {
        if (input == null) {
            return new String("");
        }
        // getBytes uses the platform default charset, so the same text can hash differently where
        // that charset differs.
        return bytesToHexString(MD5(input.getBytes()));
    }

    private static byte[] MD5(byte[] input) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        if (md != null) {
            md.update(input);
            return md.digest();
        }
        // Reached only when MD5 is unavailable; bytesToHexString turns this null into a null
        // result for getMD5.
        return null;
    }

    /**
     * Get the MD5 digest of a stream's content as lowercase hex, or null on failure.
     */
    public static String getMD5(InputStream inputStream) {
        MessageDigest md;
        BufferedInputStream in = null;

        byte[] digest = null;
        try {
            md = MessageDigest.getInstance("MD5");
            in = new BufferedInputStream(inputStream);
            int count;
            byte[] buffer = new byte[1024];
            // Reads in 1024-byte chunks until end of stream, feeding only the count actually read,
            // so a short final chunk adds no stale buffer bytes.
            while ((count = in.read(buffer)) != -1) {
                md.update(buffer, 0, count);
            }
            digest = md.digest();
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        // digest is still null when any step above threw, because the catch swallows the
        // exception.
        if (digest == null) {
            return null;
        }
        return bytesToHexString(digest);
    }

    private static String bytesToHexString(byte[] bytes) {
        if (bytes == null)
            return null;
        String table = "0123456789abcdef";
        StringBuilder ret = new StringBuilder(2 * bytes.length);

        for (int i = 0; i < bytes.length; i++) {
            int b;
            // The shift sign-extends negative bytes, and the mask keeps only the high nibble. For
            // example, byte 0xAB is -85, -85 >> 4 is -6, and -6 & 0x0F is 10, giving 'a'; the low
            // nibble, 0xB, then gives 'b'.
            b = 0x0F & (bytes[i] >> 4);
            ret.append(table.charAt(b));
            b = 0x0F & bytes[i];
            ret.append(table.charAt(b));
        }

        return ret.toString();
    }

    public static byte[] ungzip(byte[] zd) {
        byte[] bs = null;
        GZIPInputStream gzis = null;
        try {
            ByteArrayInputStream bais;
            bais = new ByteArrayInputStream(zd);
            gzis = new GZIPInputStream(bais);
            byte[] buf = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int len = 0;
            // read returns -1 at end of stream, which ends the copy.
            while ((len = gzis.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            bs = out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            // Malformed or truncated gzip data, or a null array, ends here with null instead of
            // partial output.
            return null;
        } finally {
            if (gzis != null) {
                try {
                    gzis.close();
                } catch (Exception e) {
                }
            }
        }
        return bs;
    }

}
