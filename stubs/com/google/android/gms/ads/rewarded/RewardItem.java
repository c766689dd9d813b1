// Plain stand-in for Google Mobile Ads (com.google.android.gms.ads.rewarded): a reward (never earned here).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
