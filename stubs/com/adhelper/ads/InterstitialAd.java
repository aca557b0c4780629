// Stand-in for the interstitial ad service, which is not rebuilt here: it takes the settings the
// app makes and shows nothing.
package com.adhelper.ads;

import android.content.Context;

public class InterstitialAd {
    private final Context context;
    private boolean enabled;
    private String adUnitId;
    private boolean debug;
    private boolean autoShow;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public InterstitialAd setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public InterstitialAd setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public InterstitialAd setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public InterstitialAd setAutoShow(boolean autoShow) {
        this.autoShow = autoShow;
        return this;
    }

    public void load() {
    }

    public void show() {
    }

    public void dismiss() {
    }
}
