// Stand-in for InMobi's interstitial ad (an ad service, not to be had here): no ad network is
// reachable, so a load always reports that no ad came and no ad is ever ready to show.
package com.inmobi.ads;

import android.content.Context;

import java.util.Map;

public class InMobiInterstitial {
    public interface InterstitialAdListener {
        void onAdRewardActionCompleted(InMobiInterstitial interstitial, Map map);

        void onAdDisplayed(InMobiInterstitial interstitial);

        void onAdDismissed(InMobiInterstitial interstitial);

        void onAdInteraction(InMobiInterstitial interstitial, Map map);

        void onAdLoadSucceeded(InMobiInterstitial interstitial);

        void onAdLoadFailed(InMobiInterstitial interstitial, InMobiAdRequestStatus status);

        void onUserLeftApplication(InMobiInterstitial interstitial);
    }

    private final InterstitialAdListener listener;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        // Fails inside load() before it returns; the real SDK answers later.
        listener.onAdLoadFailed(this, new InMobiAdRequestStatus("No ad network is available."));
    }

    public boolean isReady() {
        return false;
    }

    public void show() {
    }
}
