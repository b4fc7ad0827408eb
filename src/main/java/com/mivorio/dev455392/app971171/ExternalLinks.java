/*
 * Builds view intents or intents with a chosen action for URIs, and starts them in other apps.
 * openUri wraps openUrl and turns the missing-handler exception into false, while buildIntent only
 * builds the intent and leaves starting it to the caller.
 */
package com.mivorio.dev455392.app971171;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class ExternalLinks {
    /**
     * Opens the URL in another app. Throws ActivityNotFoundException when no app can open it.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an activity needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the URI in another app; false when no app can open it.
     */
    public static boolean openUri(Context context, Uri uri) {
        try {
            openUrl(context, uri.toString());
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * An intent for the URI. The scheme names "sms" and "smsto" stand for Intent.ACTION_SENDTO;
     * any other action is used as it is.
     */
    public static Intent buildIntent(Uri uri, String action) {
        // For example, buildIntent(uri, "smsto") gives an ACTION_SENDTO intent for the same URI; a
        // null action passes through unchanged.
        if ("sms".equals(action) || "smsto".equals(action)) {
            action = Intent.ACTION_SENDTO;
        }
        return new Intent(action, uri);
    }
}
