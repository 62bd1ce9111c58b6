// Stand-in for the Google Mobile Ads listener: the callback the screens override.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
