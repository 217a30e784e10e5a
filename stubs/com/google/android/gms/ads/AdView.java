// Stand-in for Google Mobile Ads' AdView (an ad service, not rebuilt): a plain View that the
// layouts place as a placeholder bar. loadAd fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
