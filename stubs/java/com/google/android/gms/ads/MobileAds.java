// Stand-in for the ad service's start-up call: it contacts nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context pContext, String pAppId) {
    }
}
