// Plain stand-in for Google Mobile Ads (com.google.android.gms.ads.initialization): the result of initialisation.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
