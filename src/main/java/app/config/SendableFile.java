/*
 * Describes a file handed to a SendTask, filling name, size, modification time and URI from a file
 * URI or a content URI. File URIs are read from the file system, content URIs through the content
 * resolver. When the source can't be read the fields stay unset, so callers check hasUri before
 * using the getters.
 */
package app.config;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;

import com.lanlazo.android.sendanywhere.sdk.SendTask;

import java.io.File;

public class SendableFile implements SendTask.FileInfo {
    private String fileName;
    private long lastModified;
    private long length;
    private Uri uri;

    public boolean hasUri() {
        return uri != null;
    }

    public SendableFile(Context context, Uri uri) {
        loadFromUri(context, uri, null);
    }

    synchronized void loadFromUri(final Context context, final Uri uri, final String fileName) {
        // A scheme other than file or content leaves every field unset.
        if (uri.getScheme().equals("file")) {
            loadFromFile(new File(uri.getPath()), fileName);
        } else if (uri.getScheme().equals("content")){
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (fileName == null) {
                        int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (index >= 0) {
                            this.fileName = cursor.getString(index);
                        }
                    } else {
                        this.fileName = fileName;
                    }

                    // Size and URI are recorded only once a name is known, so a row without a
                    // display name leaves hasUri false.
                    if (this.fileName != null) {
                        int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                        if (index >= 0) {
                            this.length = cursor.getLong(index);
                            this.uri = uri;
                            // Content rows give no modification time here, so the load time in
                            // whole seconds is used, matching the seconds unit of the file branch.
                            this.lastModified = System.currentTimeMillis() / 1000;
                        }
                    }
                }
                cursor.close();
            }
        }
    }

    synchronized void loadFromFile(final File file, final String fileName) {
        if (file.exists()) {
            this.uri = Uri.fromFile(file);
            this.fileName = fileName != null ? fileName : this.uri.getLastPathSegment();
            this.length = file.length();
            // Integer division turns milliseconds into whole seconds, e.g. 12345 ms becomes 12 s.
            this.lastModified = file.lastModified() / 1000;
        }
    }

    @Override
    @NonNull
    public String getFileName() {
        return this.fileName;
    }

    @Override
    public long getLastModified() {
        return this.lastModified;
    }

    @Override
    public long getLength() {
        return this.length;
    }

    @Override
    @NonNull
    public Uri getUri() {
        return this.uri;
    }
}
