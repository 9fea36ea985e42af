/*
 * Small string helpers for URL checks, date formatting and Base64 decoding.
 */
package com.seldanix.sdk.util;

import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public final class StringUtil {

    /**
     * Check whether string is valid url or not
     *
     * @param string url to validate
     * @return boolean flag
     */
    public static boolean isValidUrl(String string) {
        // Null and empty input are rejected first, and the pattern must match the whole string,
        // not just part of it.
        if (string != null && !string.isEmpty() && Patterns.WEB_URL.matcher(string).matches()) {
            return true;
        }
        return false;
    }

    public static String formatDate(Date date, String formatString) {
        return DateFormat.format(formatString, date).toString();
    }

    public static String base64Decode(String encodedString) {
        byte[] data = new byte[0];
        try {
            // Any failure, such as null input or malformed Base64, leaves data empty, so the
            // method returns an empty string instead of throwing.
            data = Base64.decode(encodedString.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
        } catch (Exception e) {
        }
        return new String(data);
    }
}
