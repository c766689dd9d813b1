/*
 * Provides the byte-copying core for transfer sessions: copyFromUri reads a Uri's content from an
 * offset into an output stream, and copyToUri writes an input stream into a Uri from an offset, or
 * discards it when no Uri is given. Both report BEGIN, TRANSFERRING and END to the optional
 * listener. After each chunk they call throttle, which uses baselineBytes and baselineTime to hold
 * the average rate at or below speedLimit bytes per second. cancel sets a flag that throttle
 * checks, and subclasses implement doTransfer.
 */
package com.lanlazo.paprika.transfer.http;

import android.content.Context;
import android.net.Uri;

import com.lanlazo.paprika.transfer.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class StreamTransferTask {
    public enum TransferState {
        BEGIN,
        TRANSFERRING,
        END
    }

    /**
     * The message carries the code, so 404 gives "response code: 404".
     */
    public class ResponseCodeException extends IOException {
        public URL url;

        public ResponseCodeException(int responseCode) {
            super("response code: " + String.valueOf(responseCode));
        }
    }

    public interface ProgressListener {
        void onProgress(URL url, Uri uri, long current, long total, TransferState state);
    }

    /**
     * Bytes per second; 0 disables throttling.
     */
    public long speedLimit;

    public AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Position where throttling started measuring; 0 means unset, so throttle takes the next pos
     * as a new baseline.
     */
    public long baselineBytes;
    public long baselineTime;

    public Context context;
    public ProgressListener listener;

    public StreamTransferTask(Context context) {
        this.context = context;
    }

    public abstract void doTransfer(Uri u, long position, long total, long current, URL url) throws IOException;

    /**
     * Returns the bytes written, the final pos minus the start offset; both streams are closed and
     * END is reported even when copying fails.
     */
    public long copyFromUri(Uri src, long pos, long total, URL url, OutputStream response) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(src);
        long sent = pos;
        baselineBytes = 0; // each transfer is throttled from its own start
        try {
            if (pos > 0) {
                long skipped = 0;
                // skip may move less than asked or nothing; when it returns 0, one byte is read
                // instead, and end of stream before pos is an error.
                while (skipped < pos) {
                    long n = in.skip(pos - skipped);
                    if (n <= 0) {
                        if (in.read() < 0) {
                            throw new IOException("Failed to skip to position");
                        }
                        n = 1;
                    }
                    skipped += n;
                }
            }

            in = new BufferedInputStream(in, 80 * 1024);
            byte[] buffer = new byte[20 * 1024];
            int read;

            if (listener != null) {
                listener.onProgress(url, src, pos, total, TransferState.BEGIN);
            }

            while ((read = in.read(buffer, 0, buffer.length)) >= 0) {
                response.write(buffer, 0, read);

                pos += read;
                if (listener != null) {
                    listener.onProgress(url, src, pos, total, TransferState.TRANSFERRING);
                }
                throttle(pos);
            }
        } finally {
            try {
                in.close();
                response.close();
            } catch (IOException e) {
                // failures while closing are ignored
            }
            if (listener != null) {
                listener.onProgress(url, src, pos, total, TransferState.END);
            }
        }
        return pos - sent;
    }

    // saves input stream s to dstUri starting at position pos
    public long copyToUri(URL url, InputStream s, Uri dstUri, long pos, long total) throws IOException {

        OutputStream out;
        byte[] buffer;
        int read;

        if (dstUri != null) {
            // make sure the parent directory exists
            Uri first = FileUtils.getParentUri(context, dstUri);
            // Missing parent directories are created under a lock on FileUtils.class, with mkdirs
            // for file: URIs and FileUtils.ensureExists otherwise.
            if (first != null && !FileUtils.exists(context, first)) {
                synchronized (FileUtils.class) {
                    if ("file".equals(first.getScheme())) {
                        FileUtils.toFile(first).mkdirs();
                    } else {
                        FileUtils.ensureExists(context, first, false);
                    }
                }
            }
            if (!FileUtils.exists(context, dstUri) && !FileUtils.createFile(context, dstUri)) {
                throw new IOException("Failed to create file");
            }

            // When resuming, "rw" is used and the channel moved to pos so writing continues at
            // that offset; a fresh copy opens with "w".
            FileOutputStream fileOut = (FileOutputStream) context.getContentResolver().openOutputStream(dstUri, pos > 0 ? "rw" : "w");
            if (pos > 0) {
                fileOut.getChannel().position(pos);
            }

            out = Channels.newOutputStream(fileOut.getChannel());
            out = new BufferedOutputStream(out, 80 * 1024);
        } else {
            // With no destination the data is still read, counted and throttled, but discarded.
            out = new OutputStream() {
                @Override
                public void write(int oneByte) {
                }
            };
        }

        buffer = new byte[20 * 1024];

        if (listener != null) {
            listener.onProgress(url, dstUri, pos, total, TransferState.BEGIN);
        }

        long sent = pos;
        baselineBytes = 0; // each transfer is throttled from its own start
        try {
            while ((read = s.read(buffer, 0, buffer.length)) >= 0) {
                out.write(buffer, 0, read);

                pos += read;
                if (listener != null) {
                    listener.onProgress(url, dstUri, pos, total, TransferState.TRANSFERRING);
                }
                throttle(pos);
            }
            out.flush();
        } finally {
            try {
                // The nesting closes s even if closing out throws; failures while closing are
                // swallowed.
                try {
                    out.close();
                } finally {
                    s.close();
                }
            } catch (IOException e) {
                // failures while closing are ignored
            }
            if (listener != null) {
                listener.onProgress(url, dstUri, pos, total, TransferState.END);
            }
        }
        return pos - sent;
    }

    /**
     * Formats an HTTP date in GMT, so 0 gives "Thu, 1 Jan 1970 00:00:00 GMT".
     */
    public String formatHttpDate(long time) {
        DateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time)) + " GMT";
    }

    public void cancel() {
        cancelled.set(true);
    }

    public void setSpeedLimit(long speedLimit) {
        this.speedLimit = speedLimit;
    }

    // sleeps while the average rate since the baseline exceeds speedLimit
    public final void throttle(long pos) {
        // With no limit the baseline is reset, so a later limit starts measuring afresh.
        if (speedLimit == 0) {
            baselineBytes = 0;
            return;
        }

        if (baselineBytes == 0) {
            baselineTime = System.currentTimeMillis();
            baselineBytes = pos;
        }

        // Example: with speedLimit 1,000,000 and 3,000,000 bytes past the baseline after 2000 ms,
        // the rate is 1,500,000, so it sleeps in 100 ms steps until the rate falls to 1,000,000 at
        // 3000 ms. Each call sleeps at most 100 times, or 10 s.
        for (int y = 0; y < 100; ++y) {
            if (cancelled.get()) {
                break;
            }

            long timePassed = System.currentTimeMillis() - baselineTime;
            // Avoids dividing by zero when called within the baseline's own millisecond.
            if (timePassed == 0) {
                break;
            }

            long realSpeed = (pos - baselineBytes) * 1000 / timePassed;
            if (realSpeed <= speedLimit) {
                break;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}
