/*
 * Shows the help layout with a banner ad only in the trial build. MobileAds is initialized on
 * every creation, and an ad is requested when the trial_version string resource equals "Yes". Any
 * other value hides the ad view.
 */
package com.zalvaren.inventoryfree;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class Help extends Activity {

    private String TrialVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        findViews();
        setListeners();
    }

    private void findViews(){
        TrialVersion = getString(R.string.trial_version);

        AdView mAdView = (AdView) findViewById(R.id.adView);

        MobileAds.initialize(this, getString(R.string.admob_app_id));
        // The comparison is case-sensitive, so "yes" also hides the ad.
        if (TrialVersion.equals("Yes")){
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }else {
            mAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Called from onCreate and registers nothing.
     */
    private void setListeners() {
    }
}
