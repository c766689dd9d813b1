/*
 * Runs a screen where the user watches rewarded video ads to earn points, which are kept in
 * default shared preferences under "points". onCreate applies the saved theme and shows the stored
 * count as "n/1". Only when PremiumChecker reports no points does it initialize the ads SDK, call
 * loadRewardedAd and wire the button to showRewardedAd. loadRewardedAd asks for ad consent through
 * a dialog when the status is unknown, otherwise it builds a personalized or non-personalized
 * request, and its load callbacks enable or disable the button. Closing a shown ad loads the next
 * one, and each earned reward goes through awardPoint, which increments, displays and saves the
 * count.
 */
package com.melledor.iptvloaderfree.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.melledor.iptvloaderfree.R;

import in.caldarex.consentdialog.ConsentDialog;
import in.caldarex.consentdialog.ConsentSelectionListener;

import app.config.AppState;
import app.config.LocaleWrapper;
import app.config.PremiumChecker;

public class RemoveAds extends AppCompatActivity {

    /**
     * Replaced by every loadRewardedAd call and read by showRewardedAd, so the button listener
     * must never be attached before loadRewardedAd has run once, as onCreate does.
     */
    private RewardedAd rewardedAd;
    private Button removeAdsButton;
    private TextView pointsView;
    Typeface font;
    /**
     * In-memory count, restored from preferences in onCreate and written back by awardPoint;
     * nothing caps it, so after two rewards from 0 the counter reads "2/1".
     */
    private int points = 0;
    /**
     * Kept as a field so the selection listeners can dismiss the dialog after storing the choice.
     */
    private ConsentDialog consentDialog;
    private SharedPreferences prefs;



    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration)
    {
        // Only uiMode is taken from the override; everything else is reset to the base context's
        // configuration, so the light or dark mode still applies while the wrapped base context's
        // settings, such as its locale, are not replaced.
        if(overrideConfiguration != null)
        {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }


    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before the activity builds its resources, so every string
        // looked up later comes from the wrapped context.
        super.attachBaseContext(LocaleWrapper.wrap(base));
    }




    void loadRewardedAd() {

        // A fresh ad object with the ad unit id from resources is created on each call, so a
        // reload after closing never reuses the ad that was just shown.
        rewardedAd = new RewardedAd(this, getResources().getString(R.string.AD_REWARDED));
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {

            @Override
            public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                super.onRewardedAdFailedToLoad(loadAdError);
                // On failure the button stays disabled with the waiting text; nothing here
                // retries, so another load happens only when loadRewardedAd is called again.
                removeAdsButton = (Button) findViewById(R.id.button_remove_ads);
                removeAdsButton.setEnabled(false);
                removeAdsButton.setText(getResources().getString(R.string.activity_remove_ads_descrizione_visualizza_video_attendere));

            }

            @Override
            public void onRewardedAdLoaded() {
                super.onRewardedAdLoaded();
                // A successful load is the only place the button gets enabled, so a click can
                // reach showRewardedAd only after an ad is ready.
                removeAdsButton = (Button) findViewById(R.id.button_remove_ads);
                removeAdsButton.setText(getResources().getString(R.string.activity_remove_ads_descrizione_visualizza_video));
                removeAdsButton.setEnabled(true);
            }
        };




        // The stored consent status decides the path: unknown opens the dialog, personalized or
        // non-personalized builds the request directly.
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        ConsentStatus consentStatus = consentInformation.getConsentStatus();


        // Controllo se l'utente è in grado persoanlizzato oppure a pagamento
        if (consentStatus == ConsentStatus.UNKNOWN) {
            consentDialog = new ConsentDialog.Builder(this, AppState.adProviders)
                    .withSelectionListeners(new ConsentSelectionListener() {
                        @Override
                        public void onPersonalisedAdsSelected() {
                            // Saving the status here means later calls to loadRewardedAd, such as
                            // the reload after an ad closes, skip the dialog.
                            ConsentInformation.getInstance(RemoveAds.this).setConsentStatus(ConsentStatus.PERSONALIZED);

                            Bundle extras  = new Bundle();
                            AdRequest adRequest = new AdRequest.Builder()
                                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                    .build();
                            // An empty extras bundle leaves the request personalized.
                            rewardedAd.loadAd(adRequest, adLoadCallback);

                            consentDialog.dismiss();
                        }

                        @Override
                        public void onNonPersonalisedAdsSelected() {
                            ConsentInformation.getInstance(RemoveAds.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);

                            Bundle extras = new Bundle();
                            // The AdMob "npa" extra set to "1" requests non-personalized ads.
                            extras.putString("npa", "1");
                            AdRequest adRequest = new AdRequest.Builder()
                                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                    .build();
                            rewardedAd.loadAd(adRequest, adLoadCallback);
                           consentDialog.dismiss();
                        }

                        @Override
                        public void onPaidServiceSelected() {
                            final String appPackageName = "com.melledor.iptvloader";
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            // The paid choice opens a store page for another package, then
                            // finishes every activity in the task and kills the process, so no ad
                            // is ever loaded on this path.
                            RemoveAds.this.finishAffinity();
                            android.os.Process.killProcess(android.os.Process.myPid());

                        }
                    })
                    .appName("IPTV Loader Free")
                    .icon(getResources().getDrawable(R.mipmap.ic_launcher))
                    .privacyUrl(AppState.privacyPolicyUrl)
                    .withPaidOption()
                    .withPersonalisedAdsOption()
                    .withNonPersonalisedAdsOption()
                    .agreeButtonText(getResources().getString(R.string.consent_personalizzati))
                    .backButtonText(getResources().getString(R.string.consent_indietro))
                    .mainLabelText(getResources().getString(R.string.gdpr_prima_schermataA))
                    .mainPageExplanationAndLearnHowLabel(getResources().getString(R.string.gdpr_prima_schermataB),getResources().getString(R.string.gdpr_prima_schermataC))
                    .build();
            consentDialog.getContext().setTheme(R.style.MyGdprDialogStyle);
            consentDialog.show();
            // With the dialog not cancelable, the user must pick one of the three options, and no
            // ad loads until one of the listeners runs.
            consentDialog.setCancelable(false);


        }else{
            AdRequest adRequest;
            Bundle extras;
            // Controllo se è Personalized
            if (consentStatus == ConsentStatus.PERSONALIZED) {
                extras = new Bundle();
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                extras = new Bundle();
                extras.putString("npa", "1");

                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            } else {
                // Any other status returns without loading, which leaves the button disabled as
                // onCreate set it.
                return;
            }

            rewardedAd.loadAd(adRequest, adLoadCallback);


        }
    }

    void showRewardedAd() {
        // A click before an ad has loaded does nothing.
        if (!rewardedAd.isLoaded()) {
            return;
        }

        RewardedAdCallback keepScreenOn = new RewardedAdCallback() {
            @Override
            public void onRewardedAdOpened() {
                super.onRewardedAdOpened();
            }

            // Ricarica la pubblicità premio dopo la chiusura
            @Override
            public void onRewardedAdClosed() {
                super.onRewardedAdClosed();
                // Loading again after the ad closes lets the user earn another point without
                // leaving the screen.
                loadRewardedAd();


            }

            // Aggiunge 1 punto premio
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                // Each reward adds exactly one point; the amount carried by rewardItem is not
                // used.
                RemoveAds.this.awardPoint();
                Toast.makeText(RemoveAds.this, getResources().getString(R.string.activity_remove_ads_guadagno), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRewardedAdFailedToShow(AdError adError) {
                super.onRewardedAdFailedToShow(adError);
            }
        };

        rewardedAd.show(this, keepScreenOn);
    }

    /**
     * Looks the views up again and reapplies the font before updating the counter, then saves the
     * new value so the next onCreate restores it.
     */
    void awardPoint() {
        // Aggiunge 1 punto
        pointsView = (TextView) findViewById(R.id.txtpunteggio);


        TextView descrizione_punteggio = (TextView) findViewById(R.id.descrizione_punteggio);
        TextView titoloremoveads = (TextView) findViewById(R.id.titoloremoveads);
        TextView note_removeads = (TextView) findViewById(R.id.text_note);

        pointsView.setTypeface(font);
        descrizione_punteggio.setTypeface(font);
        titoloremoveads.setTypeface(font);
        note_removeads.setTypeface(font);

        // With points at 0, one reward makes it 1, and the counter shows "1/1".
        points ++;
        if (pointsView != null) {
            pointsView.setText(points + "/1");
        }


        // Salva i punti
        prefs  = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("points", points);
        // apply writes the preference in the background; the in-memory field is already updated,
        // so the screen does not wait for the write.
        editor.apply();

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Leggiamo l'impostazione per il Tema
        prefs  = PreferenceManager.getDefaultSharedPreferences(this);

        // Applica il tema black
        boolean b = prefs.getBoolean("blacktheme", false);
        if (b) {
            setTheme(R.style.Theme_Black);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_ads);

        // Bottone back nella Barra
        final ImageButton imageButton = (ImageButton) findViewById(R.id.backHome);
        if (imageButton != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calls the superclass back handling directly, closing this screen as the
                    // system back button would.
                    RemoveAds.super.onBackPressed();
                }

            });
        }


        // Applica il titolo locale alla Toolbar
       try {
           // The activity's label resource from the manifest is re-applied so the toolbar title
           // follows the wrapped locale; a zero label or any exception leaves the default title.
           ActivityInfo info = this.getPackageManager().getActivityInfo(this.getComponentName(), 0);
           int labelRes = info.labelRes;
           if (labelRes > 0) {
               getSupportActionBar().setTitle(labelRes);
           }
        }catch (Exception ignored){}



        // Loaded once here and reused by awardPoint for the counter and the labels around it.
        font = Typeface.createFromAsset(this.getAssets(), "fonts/Play-Regular.ttf");

        removeAdsButton = (Button) findViewById(R.id.button_remove_ads);
        pointsView = (TextView) findViewById(R.id.txtpunteggio);
        pointsView.setTypeface(font);
        // Starts disabled; only a successful ad load enables it.
        removeAdsButton.setEnabled(false);

        // Carica i punti salvati
        points = prefs.getInt("points", 0);
        pointsView.setText(points + "/1");

        PremiumChecker premiumChecker = new PremiumChecker(this);

        // When PremiumChecker reports points, no ads are initialized or loaded and the button
        // stays disabled with no click listener.
        if (!premiumChecker.hasPoints()) {

            MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                }
            });

            loadRewardedAd();

            removeAdsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRewardedAd();
                }
            });
        }


    }

}
