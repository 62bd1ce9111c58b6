// Stand-in for the Google Mobile Ads banner, which is not served here and whose ad service is not
// rebuilt. It inflates from the layouts and loads no ad, so onAdLoaded is never called and the
// screens keep the banner hidden.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // No ad server: nothing is loaded.
    }

    public void setAdListener(AdListener adListener) {
        // No ad loads, so the listener is never called.
    }
}
