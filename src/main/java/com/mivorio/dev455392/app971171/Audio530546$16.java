package com.mivorio.dev455392.app971171;

/**
 * Playback listener bound to one track; stream info is forwarded to the host with that track.
 */
final class Audio530546$16 implements ArtworkTask.Callback
{
    final Audio530546 this$0;
    final AudioItem val$track;

    Audio530546$16(final Audio530546 this$0, final AudioItem val$track)
    {
        this.this$0 = this$0;
        this.val$track = val$track;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
        Audio530546.showTrackInfoDialog(this.this$0, this.val$track, shoutcastInfo);
    }

    @Override
    public final void onError(final String url, final int state) {
        // Keep the url only for these two error codes
        for (final int keptState : new int[] { -3, -1 }) {
            // Other codes leave lastBadUrl unchanged, so it holds the last url that came
            // with -3 or -1.
            if (state == keptState) {
                this.this$0.lastBadUrl = url;
            }
        }
    }
}
