/*
 * Callback that hands a loaded station result to Audio545287.showTrackInfo with the item it was
 * created for, and keeps the url of some failures in lastBadUrl.
 */
package com.mivorio.dev455392.app971171;

/**
 * Only failure codes -3 and -1 record the failed URL. Other failures are ignored.
 */
final class Audio545287_StationInfoCallback implements ShoutcastInfoTask.Callback {
   Audio545287_StationInfoCallback(Audio545287 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onError(String url, int code) {
      if(code != -3 && code != -1) {
         return;
      }

      this.outer.lastBadUrl = url;
   }

   @Override
   public final void onLoaded(ShoutcastInfo result) {
      this.outer.showTrackInfo(this.item, result);
   }

   final AudioItem item;
   final Audio545287 outer;
}
