// Stand-in for the ads SDK (play-services-ads), which is not served here.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }
}
