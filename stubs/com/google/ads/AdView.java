/*
 * Stand-in for the old AdMob SDK's AdView (an ad service, not rebuilt here): a plain View that
 * shows nothing and loads nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

    /**
     * Drops adSize and adUnitId, which the SDK's AdView uses to size and request ads.
     */
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
    }

    /** Takes no room: a plain View at WRAP_CONTENT would fill its parent. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /** Loads nothing: there is no ad service behind this stand-in. */
    public void loadAd(AdRequest request) {
    }
}
