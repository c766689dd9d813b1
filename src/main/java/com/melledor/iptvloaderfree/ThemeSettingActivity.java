package com.melledor.iptvloaderfree;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.config.LocaleWrapper;

/**
 * Theme choice: light (AppTheme) or black (Theme_Black). The choice is stored in the preference
 * "blacktheme", which every screen reads before inflating its layout; this screen recreates itself
 * at once, and on Back reopens the main screen so it is rebuilt with the new theme.
 */
public class ThemeSettingActivity extends AppCompatActivity {

    private SharedPreferences preferences;
    /** Survives the recreate() that applies the theme here. */
    private boolean temaCambiato;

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
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean blacktheme = preferences.getBoolean("blacktheme", false);
        if (blacktheme) {
            setTheme(R.style.Theme_Black);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_setting);

        temaCambiato = savedInstanceState != null && savedInstanceState.getBoolean("temaCambiato", false);

        RadioGroup gruppoTema = findViewById(R.id.gruppoTema);
        gruppoTema.check(blacktheme ? R.id.temaScuro : R.id.temaChiaro);
        gruppoTema.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                boolean scuro = checkedId == R.id.temaScuro;
                if (scuro != blacktheme) {
                    preferences.edit().putBoolean("blacktheme", scuro).apply();
                    temaCambiato = true;
                    recreate();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("temaCambiato", temaCambiato);
    }

    @Override
    public void onBackPressed() {
        if (temaCambiato) {
            // The main screen below was inflated with the old theme: CLEAR_TOP replaces it.
            Intent intent = new Intent(ThemeSettingActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
