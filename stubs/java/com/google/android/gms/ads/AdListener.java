// Stand-in for play-services-ads' AdListener: ad callbacks, which the stand-ins never call.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
