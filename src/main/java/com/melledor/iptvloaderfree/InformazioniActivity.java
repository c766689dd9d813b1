/*
 * Builds the about-and-credits screen: it applies the saved black theme and the wrapped locale,
 * then styles every text view with one asset font and fills the credit logos through Glide. The
 * back button returns to the previous screen. The consent button clears the stored ad-consent
 * state and opens MainActivity.
 */
package com.melledor.iptvloaderfree;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import app.config.LocaleWrapper;

public class InformazioniActivity extends AppCompatActivity {
    private SharedPreferences preferences;

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }


    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the context with LocaleWrapper before attaching, so resources resolved by this
        // activity use the wrapped configuration.
        super.attachBaseContext(LocaleWrapper.wrap(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference defaults to false, so the black theme applies only after the user has
        // stored true.
        boolean tema = preferences.getBoolean("blacktheme", false);
        if (tema) {
            // setTheme must run before super.onCreate and setContentView, or the inflated views
            // would keep the default theme.
            setTheme(R.style.Theme_Black);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informazioni);

        try {
            // The action bar title is set only when the manifest entry for this activity names a
            // label resource (labelRes > 0). Any exception, including a missing action bar, leaves
            // the default title.
            int labelRes = getPackageManager().getActivityInfo(getComponentName(), 0).labelRes;
            if(labelRes > 0) getSupportActionBar().setTitle(labelRes);
        } catch (Exception e) {
        }

        // A single Typeface loaded from assets is shared by all the text views below.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Play-Regular.ttf");
        TextView titolo = findViewById(R.id.title);
        titolo.setTypeface(font);

        ImageButton backButton = findViewById(R.id.backHome);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calls AppCompatActivity's back handling directly, which closes this screen.
                    InformazioniActivity.super.onBackPressed();
                }
            });
        }

        TextView copy = findViewById(R.id.copy);
        copy.setTypeface(font);
        TextView versione = findViewById(R.id.versione);
        versione.setTypeface(font);
        // The version text is the string resource followed by a trailing space.
        versione.setText(getResources().getString(R.string.versioneCredits) + " ");
        TextView sepemail = findViewById(R.id.sepemail);
        sepemail.setTypeface(font);

        AppCompatButton gdprbutton = findViewById(R.id.gdprbutton);
        gdprbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConsentInformation consentInformation = ConsentInformation.getInstance(InformazioniActivity.this);
                // Resets the stored consent data and sets the status to UNKNOWN before
                // MainActivity starts. This screen is not finished, so it stays on the back stack.
                consentInformation.reset();
                consentInformation.setConsentStatus(ConsentStatus.UNKNOWN);
                Intent i = new Intent(InformazioniActivity.this,
                        MainActivity.class);
                startActivity(i);
            }
        });

        TextView titoloInformazioni = findViewById(R.id.titoloInformazioni);
        titoloInformazioni.setTypeface(font);
        TextView descrizioneInformazioni = findViewById(R.id.descrizioneInformazioni);
        descrizioneInformazioni.setTypeface(font);
        TextView credits = findViewById(R.id.credits);
        credits.setTypeface(font);
        TextView descrizioneCredits = findViewById(R.id.descrizioneCredits);
        descrizioneCredits.setTypeface(font);
        TextView descrizioneCreditsMx = findViewById(R.id.descrizioneCreditsMx);
        descrizioneCreditsMx.setTypeface(font);
        TextView descrizioneCreditsIcon = findViewById(R.id.descrizioneCreditsIcon);
        descrizioneCreditsIcon.setTypeface(font);
        TextView descrizioneCreditsTmdb = findViewById(R.id.descrizioneCreditsTmdb);
        descrizioneCreditsTmdb.setTypeface(font);

        ImageView imageView = findViewById(R.id.list_logo);
        // Each logo view gets a Glide request with a drawable placeholder. The first is 100 pixels
        // wide, the others 80, and Target.SIZE_ORIGINAL keeps the height unconstrained.
        Glide.with(getApplicationContext())
                .load("")
                .placeholder(R.drawable.logo)
                .override(100, Target.SIZE_ORIGINAL)
                .into(imageView);
        ImageView imageVlc = findViewById(R.id.list_vlc);
        Glide.with(getApplicationContext())
                .load("")
                .placeholder(R.drawable.vlc_no_flag)
                .override(80, Target.SIZE_ORIGINAL)
                .into(imageVlc);
        ImageView imageMx = findViewById(R.id.list_mx);
        Glide.with(getApplicationContext())
                .load("")
                .placeholder(R.drawable.mx_no_flag)
                .override(80, Target.SIZE_ORIGINAL)
                .into(imageMx);
        ImageView imageIcon = findViewById(R.id.list_icon);
        Glide.with(getApplicationContext())
                .load("")
                .placeholder(R.drawable.lucchetto_open)
                .override(80, Target.SIZE_ORIGINAL)
                .into(imageIcon);
        ImageView imageTmdb = findViewById(R.id.list_tmdb);
        Glide.with(getApplicationContext())
                    .load("")
                    .placeholder(R.drawable.ic_credits_tmdb)
                    .override(80, Target.SIZE_ORIGINAL)
                    .into(imageTmdb);
    }

}
