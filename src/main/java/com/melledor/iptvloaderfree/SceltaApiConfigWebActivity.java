/*
 * Reads the CARICA_ADD code once in onCreate into caricaAdd, which both button handlers and
 * onBackPressed consult. Each button starts its target screen and finishes this one, so Back from
 * the target does not land here. The black theme is applied before super.onCreate and the layout,
 * and the configuration override keeps only the incoming uiMode.
 */
package com.melledor.iptvloaderfree;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.config.LocaleWrapper;

/**
 * Chooses how playlists and EPG are configured from outside: the web page served by
 * ServerActivity, or sending them as a key with SenderApiConfigWebActivity (whose Back returns
 * here with the same CARICA_ADD). CARICA_ADD 2 means the first-run screen opened it; that screen
 * is gone, so Back restarts through SplashActivity and the web page gets the first-run code 4.
 */
public class SceltaApiConfigWebActivity extends AppCompatActivity {

    /**
     * 0 when the launching intent carries no CARICA_ADD extra.
     */
    private int caricaAdd;

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // The requested override is replaced by the base context's configuration except for its
        // uiMode, so only day or night mode differs while locale and font scale come from the base
        // resources.
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // setTheme has to come before super.onCreate and setContentView, or the layout would be
        // inflated with the manifest theme.
        if (preferences.getBoolean("blacktheme", false)) {
            setTheme(R.style.Theme_Black);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scelta_api_config_web);

        caricaAdd = getIntent().getIntExtra("CARICA_ADD", 0);

        Button web = findViewById(R.id.sceltaConfigWeb);
        web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SceltaApiConfigWebActivity.this, ServerActivity.class);
                // CLEAR_TOP removes the activities above an existing ServerActivity instead of
                // stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Any other code, such as 0 or 1, passes through unchanged.
                intent.putExtra("CARICA_ADD", caricaAdd == 2 ? 4 : caricaAdd);
                startActivity(intent);
                finish();
            }
        });

        Button chiave = findViewById(R.id.sceltaConfigChiave);
        chiave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SceltaApiConfigWebActivity.this, SenderApiConfigWebActivity.class);
                intent.putExtra("CARICA_ADD", caricaAdd);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (caricaAdd == 2) {
            Intent intent = new Intent(SceltaApiConfigWebActivity.this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
