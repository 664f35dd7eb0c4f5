/*
 * Builds a banner ad request that marks the emulator and three fixed device IDs as test devices,
 * then asks the given AdView to load it.
 */
package com.cyvirix.planets3dlwp;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdHelper {
    public static void requestNewBanner(AdView adView) {
        AdRequest adRequest = new AdRequest.Builder()
            .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
            .addTestDevice("FF80F6DE1601DBDDD687EDE2ED3CAE2D")
            .addTestDevice("0F80E18BD0D6DA822E3231F3AC2F6420")
            .addTestDevice("CB2001C4A6F3A82C7CD083CA4CC8A140")
            .build();
        adView.loadAd(adRequest);
    }
}
