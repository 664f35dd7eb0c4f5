/*
 * A preference row that shows an ad instead of a setting: when the preference list builds its
 * view, this class inflates the ad layout, finds the AdView in it and requests a banner through
 * AdHelper.
 */
package com.cyvirix.planets3dlwp;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

public class AdPreference extends Preference {

    public AdPreference(Context context) {
        super(context);
    }

    public AdPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.ad, null);
        AdView adView = view.findViewById(R.id.ad_view);
        // Each new row view starts its own request.
        AdHelper.requestNewBanner(adView);
        return view;
    }
}
