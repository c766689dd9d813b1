/*
 * Base RecyclerView adapter that drives item focus and clicks from D-pad or gamepad keys. It
 * tracks one focused adapter position. On attach, it installs a key listener on the RecyclerView:
 * up and down move that position by one and scroll to it, a select key clicks the focused item on
 * release, and a select press flagged as long fires a long click. Subclasses still provide the
 * holders and their binding.
 */
package app.config;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class KeyNavAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Context context;
    private int focusedPosition;
    private RecyclerView recyclerView;

    public KeyNavAdapter(Context context) {
        focusedPosition = 0;
        this.context = context;
    }

    // DPAD_CENTER, ENTER and BUTTON_A act as select keys
    public static  boolean isSelectKey(KeyEvent event) {
        boolean isSelect = true;
        int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_BUTTON_A) {
            isSelect = false;
        }

        return isSelect;
    }

    /**
     * Moves focus by direction (+1 down, -1 up) only when the target stays within
     * 0..getItemCount()-1. For example, at position 0 with -1 the target is -1, so nothing changes
     * and false is returned. Both the old and new positions are notified so their holders rebind.
     */
    private boolean moveFocus(RecyclerView.LayoutManager layoutManager, int direction) {
        boolean moved = false;
        int target = focusedPosition + direction;
        if (target >= 0 && target < this.getItemCount()) {
            this.notifyItemChanged(focusedPosition);
            this.focusedPosition = target;
            this.notifyItemChanged(target);
            // Uses the recyclerView field set in onAttachedToRecyclerView, so this only works once
            // the adapter is attached.
            this.recyclerView.smoothScrollToPosition(focusedPosition);

            moved = true;
        }

        return moved;
    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView =recyclerView;
        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                boolean moved = false;

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (isSelectKey(event)) {
                        // A down event carrying FLAG_LONG_PRESS fires the long click at once. Any
                        // other select down calls startTracking and is consumed, which leaves the
                        // plain click for ACTION_UP.
                        if ((event.getFlags() & event.FLAG_LONG_PRESS) == event.FLAG_LONG_PRESS) {
                            // The holder is null when the focused position has no view laid out,
                            // and then nothing fires.
                            RecyclerView.ViewHolder holder = KeyNavAdapter.this.recyclerView.findViewHolderForAdapterPosition(focusedPosition);
                            if (holder != null) {
                                holder.itemView.performLongClick();
                            }
                        }
                        else {
                            event.startTracking();
                        }
                        moved = true;
                    }
                    else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        moved = moveFocus(layoutManager, 1);
                    }
                    else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        moved = moveFocus(layoutManager, -1);
                    }
                }
                else if (event.getAction() == KeyEvent.ACTION_UP) {
                    // On release, a select key clicks the focused item unless the up event carries
                    // FLAG_LONG_PRESS.
                    if (isSelectKey(event) && (event.getFlags() & event.FLAG_LONG_PRESS) != event.FLAG_LONG_PRESS) {
                        RecyclerView.ViewHolder holder = KeyNavAdapter.this.recyclerView.findViewHolderForAdapterPosition(focusedPosition);
                        if (holder != null) {
                            holder.itemView.performClick();
                        }
                        moved = true;
                    }
                }

                // Returning true consumes the key. False, for example a D-pad move past either
                // end, lets the RecyclerView and its parents handle it.
                return moved;
            }
        });
    }

}
