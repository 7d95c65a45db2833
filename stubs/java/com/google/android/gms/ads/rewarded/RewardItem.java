// Stand-in for the Google Mobile Ads SDK's reward item (see MobileAds); nothing reads it.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
