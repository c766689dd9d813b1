/*
 * The constructor builds a horizontal bar holding a title and four buttons. setAnchorView then
 * runs after MediaController has built its own controls and stacks the bar above them in a
 * vertical column. The player wires Home, previous and next through the listener setters, while
 * the groups button forwards a synthetic key-up to the hosting activity. The focus methods let a
 * remote move focus onto a given button.
 */
package tv.danmaku.ijk.media.example.widget.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;

import com.melledor.iptvloaderfree.R;

/**
 * The players' controller for IjkVideoView: Android's MediaController (play/pause, seek bar) with a
 * bar above it holding the channel title and the Home, previous, next and groups buttons.
 */
public class AndroidMediaController extends MediaController {

    private final LinearLayout bar;
    private final TextView titleText;
    private final Button homeButton;
    private final Button prevButton;
    private final Button nextButton;
    private final Button gruppiButton;

    public AndroidMediaController(Context context, boolean useFastForward) {
        super(context, useFastForward);
        // The bar is built once here and reattached on every setAnchorView call.
        bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        // An ARGB colour: black with partial alpha, behind the white title text.
        bar.setBackgroundColor(0xCC000000);
        titleText = new TextView(context);
        titleText.setTextColor(Color.WHITE);
        // Zero width with weight 1 lets the title take whatever space the buttons leave.
        bar.addView(titleText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // addButton appends in call order, so the buttons read left to right as Home, previous,
        // next, groups.
        homeButton = addButton(context, R.string.player_home);
        prevButton = addButton(context, R.string.player_prec);
        nextButton = addButton(context, R.string.player_succ);
        gruppiButton = addButton(context, R.string.player_gruppi);
        // The groups button acts as the groups key: the hosting player opens its groups dialog on its key-up.
        gruppiButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an Activity can receive the key; in any other context the button does
                // nothing.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).onKeyUp(KeyEvent.KEYCODE_PROG_GREEN,
                            new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_GREEN));
                }
            }
        });
    }

    private Button addButton(Context context, int text) {
        Button button = new Button(context);
        button.setText(text);
        // Focusable so a D-pad or remote can reach each button.
        button.setFocusable(true);
        bar.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /** Puts the bar above the controller view that MediaController builds for the anchor. */
    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
        // A view can have only one parent, so the bar is first detached from any earlier column;
        // otherwise adding it again would throw.
        if (bar.getParent() != null) ((ViewGroup) bar.getParent()).removeView(bar);
        // The first child is taken to be the controls MediaController just added; if there is
        // none, the column holds only the bar.
        View controls = getChildCount() > 0 ? getChildAt(0) : null;
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(bar);
        if (controls != null) {
            removeView(controls);
            column.addView(controls);
        }
        // The column fills the width and wraps its height, with the bar above the controls.
        addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Package-private, so only classes in this package can set the title.
     */
    void setTitle(String title) {
        titleText.setText(title);
    }

    /**
     * The next listeners come before the previous ones; click and touch listeners are set
     * separately, and any of them may be null.
     */
    public void setPrevNextListeners(OnClickListener next, OnClickListener prev,
                                     View.OnTouchListener nextTouch, View.OnTouchListener prevTouch) {
        nextButton.setOnClickListener(next);
        prevButton.setOnClickListener(prev);
        nextButton.setOnTouchListener(nextTouch);
        prevButton.setOnTouchListener(prevTouch);
    }

    public void setReturnHomeListeners(OnClickListener home, View.OnTouchListener homeTouch) {
        homeButton.setOnClickListener(home);
        // A touch listener runs before the click listener and can consume the touch.
        homeButton.setOnTouchListener(homeTouch);
    }

    public void setNextFocused() {
        nextButton.requestFocus();
    }

    public void setPrevFocused() {
        prevButton.requestFocus();
    }

    /**
     * Gives a remote user a direct path to the groups button.
     */
    public void setGruppiFocused() {
        gruppiButton.requestFocus();
    }

    /** Drops the focus the bar holds, before the player closes the controller. */
    public void onCloseViewControllerView() {
        bar.clearFocus();
    }
}
