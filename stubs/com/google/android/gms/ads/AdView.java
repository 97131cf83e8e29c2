/*
 * Stand-in for the Google Mobile Ads banner view, whose SDK is not served here. It can be inflated
 * from a layout, takes a listener and a request, and shows no ad: no network, no listener call.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
    }
}
