// Stand-in for the Google Mobile Ads SDK classes the app calls (the SDK is not served to this
// build). There is no ad server: a load gives a blank ad at once.
package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * A request carries nothing: the stand-in ad is the same for every request.
 */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        /**
         * Both adders ignore their arguments, while the SDK's builder puts them into the request.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
