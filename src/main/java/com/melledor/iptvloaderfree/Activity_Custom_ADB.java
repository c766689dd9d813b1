/*
 * Shows a full-screen layout with two ways out: tapping the collect card opens RemoveAds, and
 * tapping the close image simply ends this screen. Both paths call finish(), so this activity
 * never stays on the back stack after either choice.
 */
package com.melledor.iptvloaderfree;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.melledor.iptvloaderfree.utility.RemoveAds;

public class Activity_Custom_ADB extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__custom__adb);

        // Lets the layout draw under the status bar while keeping insets stable, so content can
        // fill the whole screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        CardView collect_btn = findViewById(R.id.collect_btn);
        collect_btn.setOnClickListener((new View.OnClickListener() {
            public void onClick(View view) {
                Intent erg = new Intent(Activity_Custom_ADB.this, RemoveAds.class);
                startActivity(erg);
                // Finishing here means that pressing back from RemoveAds skips this screen.
                finish();
            }
        }));

        ImageView intestinal_close = findViewById(R.id.intestinal_close);
        intestinal_close.setOnClickListener((new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        }));
    }

}
