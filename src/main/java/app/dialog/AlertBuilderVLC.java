package app.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Builder of the alert the main screen shows about the external player (VLC); the type of
 * MainActivity's alertDialogBuilder field.
 */
public class AlertBuilderVLC extends AlertDialog.Builder {

    public AlertBuilderVLC(Context context, int themeResId) {
        super(context, themeResId);
    }
}
