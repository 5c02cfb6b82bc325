/*
 * MD5 checksum of a file, to verify a downloaded update against the one the server gave.
 */
package com.lorrerio.restlibrary.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * True when the file's MD5 equals the given hex checksum, in either letter case; false for a
     * missing file or checksum.
     */
    public static boolean checkMD5(String md5, File file) {
        if (md5 == null || md5.isEmpty() || file == null) return false;
        String calculated = calculateMD5(file);
        return calculated != null && calculated.equalsIgnoreCase(md5.trim());
    }

    /** The lower-case hex MD5 of the file, or null when it can't be read. */
    public static String calculateMD5(File file) {
        try (InputStream is = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Logger.error("MD5: cannot read " + file, e);
            return null;
        }
    }
}
