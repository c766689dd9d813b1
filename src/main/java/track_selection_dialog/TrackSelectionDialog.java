/*
 * createForPlayer stores the player and a dismiss callback. onCreateDialog walks the current track
 * groups and builds one label for each supported audio or text track, and for that same row
 * records the override and track type in two parallel lists. A tap passes the matching entries to
 * select, which rewrites the player's track selection parameters and, for subtitles, also the
 * DefaultTrackSelector's renderer flags. The last row always carries a null override, meaning
 * subtitles off.
 */
package track_selection_dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.melledor.iptvloaderfree.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the audio and subtitle tracks of the player's current stream; a choice makes the player use
 * that track. "Nessuna" turns the subtitles off, as they are when a channel starts.
 */
public class TrackSelectionDialog extends DialogFragment {

    /**
     * Set only in createForPlayer. If the system recreates the fragment it is null, and the dialog
     * then lists only the off row.
     */
    private Player player;
    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * overrides and types run parallel to the labels: the tapped index picks the same row from
     * each list, so all three must always be appended together.
     */
    private final List<TrackSelectionOverride> overrides = new ArrayList<>();
    private final List<Integer> types = new ArrayList<>();

    public static TrackSelectionDialog createForPlayer(Player player, DialogInterface.OnDismissListener onDismissListener) {
        TrackSelectionDialog dialog = new TrackSelectionDialog();
        dialog.player = player;
        dialog.onDismissListener = onDismissListener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<String> labels = new ArrayList<>();
        // Cleared so that building the dialog again does not keep rows from an earlier build.
        overrides.clear();
        types.clear();
        if (player != null) {
            for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
                int type = group.getType();
                // Video tracks and every other type are skipped.
                if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT) continue;
                for (int i = 0; i < group.length; i++) {
                    // Unsupported tracks get no row, so row numbers need not match track indices.
                    if (!group.isTrackSupported(i)) continue;
                    // For example, the second track of a group with neither label nor language
                    // shows "#2" after the type label, with a check mark if it is currently
                    // selected.
                    labels.add(getString(type == C.TRACK_TYPE_AUDIO ? R.string.player_audio : R.string.player_sottotitoli)
                            + ": " + describe(group.getTrackFormat(i), i) + (group.isTrackSelected(i) ? " ✓" : ""));
                    overrides.add(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
                    types.add(type);
                }
            }
        }
        // Added after the loop, so this row exists even with no player or no tracks.
        labels.add(getString(R.string.player_sottotitoli) + ": " + getString(R.string.player_traccia_nessuna));
        // A null override is what tells select to turn text tracks off.
        overrides.add(null);
        types.add(C.TRACK_TYPE_TEXT);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.player_tracce)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> select(types.get(which), overrides.get(which)))
                .create();
    }

    /**
     * Uses the format's label first, then its language, then a number counted from 1, so index 0
     * becomes "#1".
     */
    private static String describe(Format format, int index) {
        if (format.label != null) return format.label;
        if (format.language != null) return format.language;
        return "#" + (index + 1);
    }

    private void select(int type, TrackSelectionOverride override) {
        if (player == null) return;
        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(type, override == null);
        // A new override replaces any earlier one for the same type, while the off row clears the
        // text overrides instead.
        if (override != null) builder.setOverrideForType(override); else builder.clearOverridesOfType(type);
        player.setTrackSelectionParameters(builder.build());
        // The player starts with its text renderer disabled; choosing a subtitle track turns it on.
        if (type == C.TRACK_TYPE_TEXT && player instanceof ExoPlayer
                && ((ExoPlayer) player).getTrackSelector() instanceof DefaultTrackSelector) {
            ExoPlayer exoPlayer = (ExoPlayer) player;
            DefaultTrackSelector selector = (DefaultTrackSelector) exoPlayer.getTrackSelector();
            DefaultTrackSelector.Parameters.Builder parameters = selector.buildUponParameters();
            // Every text renderer gets the same flag: disabled for the off row, enabled for a
            // chosen track.
            for (int i = 0; i < exoPlayer.getRendererCount(); i++) {
                if (exoPlayer.getRendererType(i) == C.TRACK_TYPE_TEXT) parameters.setRendererDisabled(i, override == null);
            }
            selector.setParameters(parameters.build());
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The caller's listener runs after the fragment's own dismiss handling.
        if (onDismissListener != null) onDismissListener.onDismiss(dialog);
    }
}
