package com.mivorio.dev455392.app971171;

/**
 * The track-info steps of Audio530670's helpers; its fields are Audio530665's.
 */
public class Audio530670 extends Audio530665 {

    static void access$3300(Audio530670 host, AudioItem item, ShoutcastInfo info) {
        host.showTrackInfoDialog(item, info);
    }

    static void access$5100(Audio530670 host) {
        host.updateTrackInfoView();
    }

    static void access$5300(Audio530670 host) {
        host.stopBlinking();
    }

    static void access$5500(Audio530670 host) {
        host.updateTrackInfo();
    }
}
