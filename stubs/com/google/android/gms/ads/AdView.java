// Stand-in for Google Mobile Ads' AdView (outside code that can't be had here): an empty frame
// that shows nothing and loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads nothing here, unlike the SDK, which fetches an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
