/*
 * Static string helpers: truncating with an ellipsis, testing and defaulting blank text, splitting
 * on commas or pipes, mapping text or numbers to booleans, and building random lowercase strings.
 */
package net.cytatra.utils;

import java.util.Random;

public final class StringUtil {

    public static String truncateString(String s, int max) {
        String truncated = s;
        if (s.length() > max) {
            // The result is max plus three characters long, so "abcdef" with max 4 gives
            // "abcd...".
            truncated = s.substring(0, max) + "...";
        }
        return truncated;
    }

    public static boolean isValid(String text) {
        return text != null && !text.trim().isEmpty();
    }

    public static String getValidValue(String text) {
        return text != null && !text.trim().isEmpty() ? text : "";
    }

    public static String[] getArrayFromString(String text) {
        // Splits on either a comma or a pipe, so "a, b|c" yields "a", "b" and "c" after trimming.
        String[] values = text.split(",|\\|");
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].trim();
        }
        return values;
    }

    public static boolean getBoolean(String text) {
        // Any text other than "0" yields true, not only "1".
        boolean b = true;
        if (text.equals("0")) {
            b = false;
        } else if (text.equals("1")) {
            b = true;
        }
        return b;
    }

    // Returns lowercase letters; the actual length is random between 1 and len.
    public static String getRandomString(int len) {
        char[] chars = "abcdefghijklmnopqrstuvwxyz".toCharArray();
        String s = "";
        Random random = new Random();
        // Random.nextInt throws when len is zero or negative.
        len = random.nextInt(len) + 1;
        for (int i = 0; i < len; i++) {
            char c = chars[random.nextInt(chars.length)];
            s += c;
        }
        return s;
    }

    public static String getString(String s) {
        if (isValid(s)) {
            return s;
        } else {
            // Blank or null input becomes the text "null", unlike getValidValue, which returns an
            // empty string.
            return "null";
        }
    }

    public static boolean getBoolean(int n) {
        // Zero and negative numbers give false.
        return n > 0;
    }
}
