package com.melledor.iptvloaderfree;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of the player's back seek button: a touch moves the focus onto the button, so
 * the D-pad goes on from there; the click itself is left to the controller.
 */
class RewindTouchListener implements View.OnTouchListener {

    private final VisualizzaVideo activity;

    RewindTouchListener(VisualizzaVideo activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && activity.exoPlayer != null) {
            v.requestFocus();
        }
        return false;
    }
}
