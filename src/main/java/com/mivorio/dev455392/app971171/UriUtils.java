/*
 * Sorts URIs by scheme for a WebView and turns them into a display form or a dial form. The scheme
 * lists are exact, case-sensitive matches, so "HTTP" is not a web scheme.
 */
package com.mivorio.dev455392.app971171;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.Arrays;
import java.util.List;

public final class UriUtils {
    private static final List<String> EXTERNAL_SCHEMES = Arrays.asList("mivorio", "intent");
    private static final List<String> WEB_SCHEMES = Arrays.asList("http", "https", "file", "about",
            "data", "javascript");
    private static final int MAX_DISPLAY_LENGTH = 50;

    /**
     * True for links that always leave the WebView: the app's own "mivorio" scheme and "intent".
     */
    public static boolean shouldOpenExternally(Uri uri) {
        // A URI without a scheme gives null, which neither list contains, so both checks return
        // false for it.
        return EXTERNAL_SCHEMES.contains(uri.getScheme());
    }

    /**
     * True for the URIs the WebView loads itself.
     */
    public static boolean isWebUri(Uri uri) {
        return WEB_SCHEMES.contains(uri.getScheme());
    }

    public static String toDisplayString(Uri uri) {
        // Percent escapes are decoded for reading only; the result may not parse back into the
        // same URI.
        return Uri.decode(uri.toString());
    }

    /**
     * The text cut to its first 50 characters followed by "…" when it is longer.
     */
    public static String shortenForDisplay(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        // For example, a 60-character text becomes its first 50 characters plus the ellipsis, 51
        // characters in all.
        return text.substring(0, MAX_DISPLAY_LENGTH) + "…";
    }

    /**
     * A tel: URI holding only the dialable characters of the number (tel://0 12-34 gives tel:01234).
     */
    public static Uri toPhoneUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
