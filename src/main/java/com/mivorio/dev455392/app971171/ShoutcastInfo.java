/*
 * Holds the parsed numbers and text of one station status page, filled field by field by
 * ShoutcastInfoTask. A single shared empty instance marks that there is no data.
 */
package com.mivorio.dev455392.app971171;

/**
 * Station status from a SHOUTcast v1 server's 7.html page.
 */
class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String description;

    /** The shared "no station info" value; compare with ==. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song or station text, "" when none. */
    String getDescription() {
        return description != null ? description : "";
    }
}
