/*
 * Shows the start screen: it settles ad consent, loads the banner to match, and sends each button
 * to another screen. onCreate reads the stored consent status. When the status is unknown it shows
 * a consent dialog that cannot be cancelled, and the dialog's listeners store the choice and then
 * load the ad. Otherwise it loads the ad at once, with or without the "npa" extra. The navigation
 * buttons each start their target with a CARICA_ADD code and finish this activity, the gdpr button
 * resets consent and rebuilds the same dialog, and onPause closes open dialogs and pauses the
 * banner.
 */
package com.melledor.iptvloaderfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import in.caldarex.consentdialog.ConsentDialog;
import in.caldarex.consentdialog.ConsentSelectionListener;

import app.config.AppState;
import app.config.LocaleWrapper;
import app.config.PremiumChecker;

public class PresentationActivity extends AppCompatActivity {
    /**
     * Exit confirmation built in onBackPressed; kept as a field so its show listener can reach the
     * buttons and onPause can dismiss it.
     */
    AlertDialog alertDialog;
    /**
     * Dismissed by onPause when it is non-null and showing.
     */
    public Dialog dialog;

    //CONSENSO
    private AdView adView;
    /**
     * Shared between the builder call and its own listeners, which dismiss the dialog through this
     * field; each show happens after the assignment, so the field is set before any choice can
     * fire.
     */
    private ConsentDialog consentDialog;

    /**
     * Keeps the base context's whole configuration but takes uiMode from the requested override,
     * so only the UI mode changes and settings from the wrapped base context survive; a null
     * override goes straight to super.
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            // setTo overwrites every field, uiMode included, which is why uiMode is saved first
            // and restored after.
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The activity attaches the context returned by LocaleWrapper.wrap, so its resources and
        // later configuration come from that context rather than from newBase directly.
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // super is never called, so Back never simply finishes the screen; it always asks for
        // confirmation first.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);

        // The negative button has a null listener, so it only closes the dialog and the app keeps
        // running.
        builder.setTitle("")
                .setMessage(getResources().getString(R.string.dialogChiudiEsciAppPresentation))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finishAffinity closes this activity and the ones below it in the task,
                        // then killProcess ends the process so no component stays alive.
                        finishAffinity();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
        alertDialog = builder.create();
        // getButton may return null before the dialog is shown, so the button backgrounds are set
        // once it is on screen.
        alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);
            }
        });
        alertDialog.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializing the layout for this Activity : activity_presentation.xml
        setContentView(R.layout.activity_presentation);

        PremiumChecker premiumChecker = new PremiumChecker(this);

        // CONSENSO
        ConsentStatus consentStatus = ConsentInformation.getInstance(this).getConsentStatus();

        // Three statuses are handled. UNKNOWN asks the user, while PERSONALIZED and
        // NON_PERSONALIZED load at once. Any other value leaves adView null, and the check after
        // this chain covers that.
        if(consentStatus == ConsentStatus.UNKNOWN){
            consentDialog = new ConsentDialog.Builder(PresentationActivity.this, AppState.adProviders)
                    .withSelectionListeners(new ConsentSelectionListener() {
                        @Override
                        public void onNonPersonalisedAdsSelected() {
                            // The choice is stored before loading, so the next onCreate takes a
                            // direct branch and skips the dialog.
                            ConsentInformation.getInstance(PresentationActivity.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);

                            Bundle extras = new Bundle();
                            // The "npa" = "1" extra, passed through AdMobAdapter, asks for
                            // non-personalised ads; the personalised path builds the same request
                            // with an empty bundle.
                            extras.putString("npa", "1");

                            // The completion callback is empty and loadAd is not deferred until it
                            // runs; the request is issued right after initialize is called.
                            MobileAds.initialize(PresentationActivity.this, new OnInitializationCompleteListener() {
                                @Override public void onInitializationComplete(InitializationStatus initializationStatus) {}
                            });
                            // adView is looked up only here, inside the listener, so on this path
                            // it stays null until the user chooses.
                            adView = findViewById(R.id.adView);
                            AdRequest adRequest = new AdRequest.Builder()
                                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                    .build();

                            adView.loadAd(adRequest);

                            // This goes through the field, which points at the dialog that fired
                            // this listener because the field is assigned before show.
                            consentDialog.dismiss();
                        }

                        @Override
                        public void onPersonalisedAdsSelected() {
                            ConsentInformation.getInstance(PresentationActivity.this).setConsentStatus(ConsentStatus.PERSONALIZED);

                            Bundle extras = new Bundle();

                            MobileAds.initialize(PresentationActivity.this, new OnInitializationCompleteListener() {
                                @Override public void onInitializationComplete(InitializationStatus initializationStatus) {}
                            });
                            adView = findViewById(R.id.adView);
                            AdRequest adRequest = new AdRequest.Builder()
                                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                    .build();

                            adView.loadAd(adRequest);

                            consentDialog.dismiss();
                        }

                        @Override
                        public void onPaidServiceSelected() {
                            // Opens the store page of the paid app with an ACTION_VIEW intent,
                            // then closes every activity and the process, so the free app does not
                            // continue.
                            Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=" + "com.melledor.iptvloader"));
                            PresentationActivity.this.startActivity(i);
                            finishAffinity();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    })
                    .appName("IPTV Loader Free")
                    .icon(getResources().getDrawable(R.mipmap.ic_launcher))
                    .privacyUrl(AppState.privacyPolicyUrl)
                    .withPersonalisedAdsOption()
                    .withNonPersonalisedAdsOption()
                    .agreeButtonText(getResources().getString(R.string.consent_personalizzati))
                    .backButtonText(getResources().getString(R.string.consent_indietro))
                    .mainLabelText(getResources().getString(R.string.gdpr_prima_schermataA))
                    .mainPageExplanationAndLearnHowLabel(getResources().getString(R.string.gdpr_prima_schermataB),getResources().getString(R.string.gdpr_prima_schermataC))
                    .build();

            //SET CANCELABLE FALSE PERCHE SOLATAMENTE SCEGLIENDO SI PUO AVERE UNO STATO
            consentDialog.setCancelable(false);
            // The theme is set on the dialog's context just before show, after the builder has
            // created the dialog.
            consentDialog.getContext().setTheme(R.style.MyGdprDialogStyle);
            consentDialog.show();

        }
        else if(consentStatus == ConsentStatus.PERSONALIZED){
            // Personalised request: the AdMobAdapter extras bundle is still attached, but empty,
            // so no "npa" flag is sent.
            Bundle extras = new Bundle();

            MobileAds.initialize(PresentationActivity.this, new OnInitializationCompleteListener() {
                @Override public void onInitializationComplete(InitializationStatus initializationStatus) {}
            });
            adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            adView.loadAd(adRequest);

        }
        else if(consentStatus == ConsentStatus.NON_PERSONALIZED){
            // Same request as the non-personalised choice in the dialog, but the stored status is
            // left as it is because it already holds this value.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            MobileAds.initialize(PresentationActivity.this, new OnInitializationCompleteListener() {
                @Override public void onInitializationComplete(InitializationStatus initializationStatus) {}
            });
            adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            adView.loadAd(adRequest);

        }

        // On the UNKNOWN path adView is still null at this point, since the consent listeners
        // assign it later, so no AdListener is attached there.
        if(adView != null) {
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdLoaded() {

                }
            });
        }

        // One Typeface, loaded once from the bundled asset, is shared by all the buttons;
        // createFromAsset throws if the file is missing.
        Button addPlaylistButton = findViewById(R.id.addPlaylist);
        Typeface font = Typeface.createFromAsset(this.getAssets(), "fonts/Play-Regular.ttf");
        addPlaylistButton.setTypeface(font);
        // Gives the first button initial focus, so key navigation starts from it.
        addPlaylistButton.requestFocus();

        Button addPlaylistFileButton = findViewById(R.id.addPlaylistFile);
        addPlaylistFileButton.setTypeface(font);

        Button addPlaylistWebButton = findViewById(R.id.addPlaylistWEB);
        addPlaylistWebButton.setTypeface(font);

        Button addPlayApiWebButton = findViewById(R.id.addPlayAPIWEB);
        addPlayApiWebButton.setTypeface(font);

        // Add Playlist
        addPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The two playlist buttons open the same PlaylistActivity and differ only in
                // CARICA_ADD: 2 here and 3 for the file button. Finishing this screen means Back
                // from the target does not return here.
                Intent app_presentation = new Intent(PresentationActivity.this, PlaylistActivity.class);
                // With NEW_TASK and CLEAR_TOP, an existing instance of the target in the task has
                // the activities above it cleared instead of a copy being stacked.
                app_presentation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                app_presentation.putExtra("CARICA_ADD", 2);
                PresentationActivity.this.startActivity(app_presentation);
                PresentationActivity.this.finish();
            }
        });

        // Add Playlist File
        addPlaylistFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Same as the previous button but with CARICA_ADD 3, which PlaylistActivity
                // receives to tell the two entry points apart.
                Intent app_presentation = new Intent(PresentationActivity.this, PlaylistActivity.class);
                app_presentation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                app_presentation.putExtra("CARICA_ADD", 3);
                PresentationActivity.this.startActivity(app_presentation);
                PresentationActivity.this.finish();
            }
        });

        // Add Playlist WEB
        addPlaylistWebButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Opens ServerActivity with CARICA_ADD 4, using the same flags and the same finish
                // step as the playlist buttons.
                Intent app_presentation = new Intent(PresentationActivity.this, ServerActivity.class);
                app_presentation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                app_presentation.putExtra("CARICA_ADD", 4);
                PresentationActivity.this.startActivity(app_presentation);
                PresentationActivity.this.finish();
            }
        });

        //ADD VPN
        Button addVpnButton = findViewById(R.id.addVPN);
        addVpnButton.setTypeface(font);
        addVpnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Opens GestioneVpnActivity with CARICA_ADD 2, the same value as the first
                // playlist button; each target reads the code on its own.
                Intent app_presentation = new Intent(PresentationActivity.this, GestioneVpnActivity.class);
                app_presentation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                app_presentation.putExtra("CARICA_ADD", 2);
                PresentationActivity.this.startActivity(app_presentation);
                PresentationActivity.this.finish();
            }
        });

        //Add PlayerAPI Web
        addPlayApiWebButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //ADD PLAYAPI WEB
                Intent app_presentation = new Intent(PresentationActivity.this, SceltaApiConfigWebActivity.class);
                // Opens SceltaApiConfigWebActivity with CARICA_ADD 2 and the same flags, then
                // finishes this screen like the other buttons.
                app_presentation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                app_presentation.putExtra("CARICA_ADD", 2);
                PresentationActivity.this.startActivity(app_presentation);
                PresentationActivity.this.finish();
            }
        });

        // GESTIONE GDPR
        Button gdprButton = findViewById(R.id.gdpr);

        // Lets the user change an earlier consent choice: the stored status is reset first, so the
        // dialog's listeners write a fresh choice.
        gdprButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConsentInformation.getInstance(PresentationActivity.this).setConsentStatus(ConsentStatus.UNKNOWN);
                // The status is read back straight after UNKNOWN is stored, so under normal
                // storage the check below passes and the dialog is rebuilt.
                ConsentStatus consentStatus = ConsentInformation.getInstance(PresentationActivity.this).getConsentStatus();
                if(consentStatus == ConsentStatus.UNKNOWN){
                    // Same dialog and listeners as in onCreate. Reassigning the field means the
                    // new listeners dismiss this new dialog, and they also look adView up again
                    // and reload it.
                    consentDialog = new ConsentDialog.Builder(PresentationActivity.this, AppState.adProviders)
                            .withSelectionListeners(new ConsentSelectionListener() {
                                @Override
                                public void onNonPersonalisedAdsSelected() {
                                    ConsentInformation.getInstance(PresentationActivity.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);

                                    Bundle extras = new Bundle();
                                    extras.putString("npa", "1");

                                    MobileAds.initialize(PresentationActivity.this, new OnInitializationCompleteListener() {
                                        @Override public void onInitializationComplete(InitializationStatus initializationStatus) {}
                                    });
                                    adView = findViewById(R.id.adView);
                                    AdRequest adRequest = new AdRequest.Builder()
                                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                            .build();

                                    adView.loadAd(adRequest);

                                    consentDialog.dismiss();
                                }

                                @Override
                                public void onPersonalisedAdsSelected() {
                                    ConsentInformation.getInstance(PresentationActivity.this).setConsentStatus(ConsentStatus.PERSONALIZED);

                                    Bundle extras = new Bundle();

                                    MobileAds.initialize(PresentationActivity.this, new OnInitializationCompleteListener() {
                                        @Override public void onInitializationComplete(InitializationStatus initializationStatus) {}
                                    });
                                    adView = findViewById(R.id.adView);
                                    AdRequest adRequest = new AdRequest.Builder()
                                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                            .build();

                                    adView.loadAd(adRequest);

                                    consentDialog.dismiss();
                                }

                                @Override
                                public void onPaidServiceSelected() {
                                    Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=" + "com.melledor.iptvloader"));
                                    PresentationActivity.this.startActivity(i);
                                    finishAffinity();
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            })
                            .appName("IPTV Loader Free")
                            .icon(getResources().getDrawable(R.mipmap.ic_launcher))
                            .privacyUrl(AppState.privacyPolicyUrl)
                            .withPersonalisedAdsOption()
                            .withNonPersonalisedAdsOption()
                            .agreeButtonText(getResources().getString(R.string.consent_personalizzati))
                            .backButtonText(getResources().getString(R.string.consent_indietro))
                            .mainLabelText(getResources().getString(R.string.gdpr_prima_schermataA))
                            .mainPageExplanationAndLearnHowLabel(getResources().getString(R.string.gdpr_prima_schermataB),getResources().getString(R.string.gdpr_prima_schermataC))
                            .build();

                    // The theme is set on the dialog's context just before show, as in onCreate.
                    consentDialog.getContext().setTheme(R.style.MyGdprDialogStyle);
                    consentDialog.show();

                    //SET CANCELABLE FALSE PERCHE SOLATAMENTE SCEGLIENDO SI PUO AVERE UNO STATO
                    consentDialog.setCancelable(false);

                }

            }
        });

    }
    @Override
    public void onPause() {
        // Open dialogs are closed when the activity pauses, so none is left attached to a window
        // that is going away, including the exit confirmation from onBackPressed.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Any exception from pausing the banner is caught and dropped, so super.onPause below
        // still runs; adView may be null when consent was never given.
        try{
            if(adView != null){
                adView.pause();
            }

        }
        catch (Exception e){

        }
        // super.onPause runs last, after the dialogs are closed and the banner is paused.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adView != null){
            adView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        if(adView != null){
            adView.destroy();
        }
        super.onDestroy();
    }
}
