package com.melledor.iptvloaderfree;

import android.view.KeyEvent;
import android.view.View;

/**
 * Key listener of the player's forward seek button: the first press is the controller's own click;
 * while the D-pad centre or Enter stays held, every repeat seeks forward once more.
 */
class FastForwardKeyListener implements View.OnKeyListener {

    private final VisualizzaVideo activity;

    FastForwardKeyListener(VisualizzaVideo activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() > 0 && activity.exoPlayer != null) {
            activity.exoPlayer.seekForward();
            return true;
        }
        return false;
    }
}
