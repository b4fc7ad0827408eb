package com.mivorio.dev455392.app971171;

import android.net.Uri;

public final class IntentBuilder {
    /**
     * Returns the URI to launch for a link. The code is not used: every link is launched as it is.
     */
    public static Uri buildUri(Uri uri, int code) {
        return uri;
    }

    /**
     * The URI with its scheme in lower case.
     */
    public static Uri normalize(Uri uri) {
        return uri.normalizeScheme();
    }
}
