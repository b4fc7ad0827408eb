package com.mivorio.dev455392.app971171;

/**
 * Holds the callback of the station lookup (ContentCallbacks).
 */
final class ArtworkTask {

    interface Callback {
        void onLoaded(ShoutcastInfo info);

        /** url is the requested stream url; state -1 bad page, -2 network error, -3 no page. */
        void onError(String url, int state);
    }
}
