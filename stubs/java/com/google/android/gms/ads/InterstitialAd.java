// Stand-in for the ad service's full-screen ad: it never loads, so isLoaded() is false and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context pContext) {
    }

    public void setAdUnitId(String pAdUnitId) {
    }

    public void setAdListener(AdListener pListener) {
    }

    public void loadAd(AdRequest pRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
