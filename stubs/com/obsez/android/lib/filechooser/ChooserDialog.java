// Stand-in for the obsez android-file-chooser ChooserDialog (not served by Maven): a dialog that lists a folder, filters by extension and returns the chosen files.
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ChooserDialog {

    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    public interface CanNavigateUp {
        boolean canUpTo(File dir);
    }

    public interface CanNavigateTo {
        boolean canNavigate(File dir);
    }

    private final Context context;
    private File currentDir;
    private CanNavigateUp navigateUp;
    private CanNavigateTo navigateTo;
    private boolean titleFollowsDir;
    private boolean displayPath;
    private boolean disableTitle;
    private boolean multiple;
    private boolean dirOnly;
    private boolean allowHidden;
    private String[] extensions = new String[0];
    private int titleRes, okRes, cancelRes;
    private DialogInterface.OnClickListener negativeListener;
    private Result result;
    private DialogInterface.OnCancelListener cancelListener;
    private DialogInterface.OnDismissListener dismissListener;
    private AlertDialog dialog;
    private ListView listView;
    private final List<File> entries = new ArrayList<>();
    private final List<File> selected = new ArrayList<>();

    public ChooserDialog(Context context) {
        this.context = context;
    }

    public ChooserDialog withResources(int titleRes, int okRes, int cancelRes) {
        this.titleRes = titleRes;
        this.okRes = okRes;
        this.cancelRes = cancelRes;
        return this;
    }

    public ChooserDialog withStartFile(String startFile) {
        if (startFile != null) {
            File f = new File(startFile);
            currentDir = f.isDirectory() ? f : f.getParentFile();
        }
        return this;
    }

    public ChooserDialog withNavigateUpTo(CanNavigateUp cb) { navigateUp = cb; return this; }

    public ChooserDialog withNavigateTo(CanNavigateTo cb) { navigateTo = cb; return this; }

    public ChooserDialog titleFollowsDir(boolean b) { titleFollowsDir = b; return this; }

    public ChooserDialog displayPath(boolean b) { displayPath = b; return this; }

    public ChooserDialog disableTitle(boolean b) { disableTitle = b; return this; }

    public ChooserDialog enableMultiple(boolean b) { multiple = b; return this; }

    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden, String... extensions) {
        this.dirOnly = dirOnly;
        this.allowHidden = allowHidden;
        this.extensions = extensions == null ? new String[0] : extensions;
        return this;
    }

    public ChooserDialog withNegativeButtonListener(DialogInterface.OnClickListener l) { negativeListener = l; return this; }

    public ChooserDialog withChosenListener(Result r) { result = r; return this; }

    public ChooserDialog withOnCancelListener(DialogInterface.OnCancelListener l) { cancelListener = l; return this; }

    public ChooserDialog withOnDismissListener(DialogInterface.OnDismissListener l) { dismissListener = l; return this; }

    public ChooserDialog build() {
        if (currentDir == null || !currentDir.isDirectory()) currentDir = context.getFilesDir();
        listView = new ListView(context);
        listView.setOnItemClickListener((parent, view, position, id) -> onEntry(entries.get(position)));
        AlertDialog.Builder b = new AlertDialog.Builder(context).setView(listView);
        if (!disableTitle) b.setTitle(titleRes != 0 ? context.getString(titleRes) : currentDir.getName());
        // dirOnly: OK returns the folder shown; multiple: OK just closes (each pick was already reported)
        if (dirOnly || multiple)
            b.setPositiveButton(okRes != 0 ? context.getString(okRes) : "OK", (d, w) -> {
                if (dirOnly && result != null) result.onChoosePath(currentDir.getAbsolutePath(), currentDir);
            });
        // Without resource ids the buttons here read a fixed "OK" and "Annulla"; the library takes
        // its default labels from its own resources.
        b.setNegativeButton(cancelRes != 0 ? context.getString(cancelRes) : "Annulla", (d, w) -> {
            if (negativeListener != null) negativeListener.onClick(d, w);
        });
        if (cancelListener != null) b.setOnCancelListener(cancelListener);
        if (dismissListener != null) b.setOnDismissListener(dismissListener);
        dialog = b.create();
        refresh();
        return this;
    }

    public ChooserDialog show() {
        if (dialog == null) build();
        dialog.show();
        return this;
    }

    private void onEntry(File f) {
        if (f.isDirectory()) {
            boolean up = f.equals(currentDir.getParentFile());
            if (up ? (navigateUp == null || navigateUp.canUpTo(f)) : (navigateTo == null || navigateTo.canNavigate(f))) {
                currentDir = f;
                refresh();
            }
            return;
        }
        if (result != null) result.onChoosePath(f.getAbsolutePath(), f);
        if (multiple) {
            if (!selected.remove(f)) selected.add(f);
            refresh();
        } else {
            dialog.dismiss();
        }
    }

    private boolean accepts(File f) {
        if (!allowHidden && f.getName().startsWith(".")) return false;
        if (f.isDirectory()) return true;
        if (dirOnly) return false;
        if (extensions.length == 0) return true;
        String name = f.getName().toLowerCase(Locale.ROOT);
        for (String ext : extensions)
            if (name.endsWith("." + ext.toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    private void refresh() {
        entries.clear();
        List<String> labels = new ArrayList<>();
        File parent = currentDir.getParentFile();
        if (parent != null) {
            entries.add(parent);
            labels.add("..");
        }
        File[] files = currentDir.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, c) -> a.isDirectory() != c.isDirectory() ? (a.isDirectory() ? -1 : 1)
                    : a.getName().compareToIgnoreCase(c.getName()));
            for (File f : files)
                if (accepts(f)) {
                    entries.add(f);
                    labels.add((f.isDirectory() ? f.getName() + "/" : f.getName()) + (selected.contains(f) ? " ✓" : ""));
                }
        }
        // Rows here are plain text, folders marked by a slash and picks by a tick; the library's
        // rows also show icons.
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, labels));
        if (!disableTitle && titleFollowsDir && dialog != null)
            dialog.setTitle(displayPath ? currentDir.getAbsolutePath() : currentDir.getName());
    }
}
