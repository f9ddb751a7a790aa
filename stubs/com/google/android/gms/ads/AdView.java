package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad service's banner view; it is not the real ad library. It takes the place
 * the layout gives it and shows nothing. loadAd only keeps the request as the view's tag, so that
 * whoever holds the view can tell that a load was asked for.
 */
public class AdView extends View {

    /**
     * Ignores adSize and adUnitId attributes, which the real view reads.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setTag(request);
    }
}
