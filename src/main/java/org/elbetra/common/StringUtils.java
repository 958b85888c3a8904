/*
 * Provides static string helpers: null-tolerant equality and emptiness checks, replacement of
 * control characters, trimming of leading characters, URI parsing and removal of accents. Each
 * method works on its own, and none of them shares state apart from a precompiled pattern.
 */
package org.elbetra.common;

import android.net.Uri;

import java.text.Normalizer;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * String utilities.
 */
public final class StringUtils
{
    /**
     * Matches runs of characters in the Unicode Combining Diacritical Marks block, which NFD
     * decomposition splits off from their base letters.
     */
    private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    public static boolean equal(String a, String b)
    {
        return Objects.equals(a, b);
    }

    /**
     * Test if two strings are equal or both empty.
     * 
     * @see java.util.Objects#equals
     */
    public static boolean isEmptyOrEqual(String a, String b)
    {
        // The emptiness test comes first, so null and "" count as equal.
        return (isEmpty(a) && isEmpty(b)) || equal(a, b);
        
    }

    /** 
     * Replaces control characters in string by space,
     * except for the characters HT, LF and CR.
     * Does not replace properly paired surrogates.
     */
    public static String replaceControlChars(String text)
    {
        // The loop runs over chars, while j counts code points. A valid surrogate pair advances i
        // twice but j once, which keeps j aligned with the code-point array.
        int length = text.length();
        int[] codePoints = null;
        int j = 0;
        for (int i = 0; i < length; i++)
        {
            int c = text.charAt(i);
            if (Character.isHighSurrogate((char) c))
            {
                int next = i + 1;
                if (next < length && Character.isLowSurrogate(text.charAt(next))) {
                    c = text.codePointAt(i);
                    i = next;
                }
            }

            if ((c == '\t') || (c == '\n') || (c == '\r')
                || (c >= 0x0020 && c <= 0xD7FF)
                || (c >= 0xE000 && c <= 0xFFFD)
                || (c >= 0x10000 && c <= 0x10FFFF))
            {
                // Printable character
                ;
            }
            else
            {
                if (codePoints == null) {
                    // The array is built only when the first replacement is needed, so text
                    // without control characters is returned as is with no copy. Earlier entries
                    // already hold the original code points.
                    codePoints = text.codePoints().toArray();
                }
                codePoints[j] = ' ';
            }
            j++;
        }

        if (codePoints != null) {
            StringBuilder builder = new StringBuilder();
            for (int codePoint : codePoints) {
                builder.appendCodePoint(codePoint);
            }
            text = builder.toString();
        }
        return text;
    }

    /**
     * Test if the string is null or empty or all spaces.
     *
     * @see java.lang.String#isBlank
     */
    public static boolean isBlank(CharSequence s)
    {
        // A null sequence counts as blank, and so does an empty one, because the loop never
        // rejects it.
        if (s != null)
        {
            for (int i = 0, length = s.length(); i < length; i++)
            {
                if (!Character.isWhitespace(s.charAt(i))) { return false; }
            }
        }
        return true;
    }

    public static boolean isEmpty(CharSequence str)
    {
        return str == null || str.length() == 0;
    }
    
    public static String trimLeading(String s)
    {
        int st = 0;
        int len = s.length();
        // Drops every leading character at or below the space character, control characters
        // included, and leaves trailing ones alone.
        while ((st < len) && (s.charAt(st) <= ' '))
        {
            st++;
        }
        return (st > 0) ? s.substring(st) : s;
    }

    public static Uri parseUri(String url)
    {
        return url != null ? Uri.parse(url) : null;
    }

    public static String lastPathSegment(String url)
    {
        Uri uri = parseUri(url);
        return uri != null ? uri.getLastPathSegment() : null;
    }

    public static String stripDiacritics(String str)
    {
        // NFD turns a precomposed "é" into "e" plus a combining accent, which the pattern then
        // deletes, so "café" becomes "cafe".
        str = Normalizer.normalize(str, Normalizer.Form.NFD);
        return COMBINING_MARKS.matcher(str).replaceAll("");
    }
}
