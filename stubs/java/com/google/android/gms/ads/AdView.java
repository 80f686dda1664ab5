// Stand-in for the ad service's banner view: an empty frame that never loads or shows an ad, so it takes no room.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    public void loadAd(AdRequest pRequest) {
    }
}
