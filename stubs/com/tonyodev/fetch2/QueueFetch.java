// Stand-in for Fetch2 (com.tonyodev.fetch2): own implementation of Fetch. Requests run on a pool of
// configuration.concurrentLimit threads; each is a GET written to its file; network failures are retried
// up to the auto-retry count; listeners and enqueue callbacks run on the main thread.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class QueueFetch implements Fetch {
    private final FetchConfiguration configuration;
    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<FetchListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Downloads live only in this map, so they are gone with the instance; the real Fetch keeps
     * them in a database.
     */
    private final Map<Integer, Item> items = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile boolean closed;

    private interface Event {
        void send(FetchListener listener);
    }

    private static final class Item implements Download {
        final Request request;
        volatile Status status = Status.QUEUED;
        volatile int progress = -1;

        Item(Request request) {
            this.request = request;
        }

        @Override
        public int getId() {
            return request.getId();
        }

        @Override
        public int getProgress() {
            return progress;
        }
    }

    QueueFetch(FetchConfiguration configuration) {
        this.configuration = configuration;
        this.executor = Executors.newFixedThreadPool(configuration.concurrentLimit);
    }

    private void post(Event event) {
        mainHandler.post(() -> {
            if (closed)
                return;
            for (FetchListener listener : listeners)
                event.send(listener);
        });
    }

    @Override
    public Fetch enqueue(Request request, Func<Request> func, Func<Error> func2) {
        // A closed instance here reports FETCH_CLOSED to the error callback; the real Fetch throws
        // a FetchException.
        if (closed) {
            mainHandler.post(() -> { if (func2 != null) func2.call(Error.FETCH_CLOSED); });
            return this;
        }
        Item item = new Item(request);
        items.put(request.getId(), item);
        mainHandler.post(() -> { if (func != null) func.call(request); });
        post(l -> l.onAdded(item));
        // Always false, as no network check is made here; the real Fetch waits for the request's
        // network type.
        post(l -> l.onQueued(item, false));
        executor.execute(() -> run(item));
        return this;
    }

    private void run(Item item) {
        synchronized (item) {
            if (item.status != Status.QUEUED)
                return;
            item.status = Status.DOWNLOADING;
        }
        post(l -> l.onStarted(item, new ArrayList<DownloadBlock>(), 1));
        int attempts = item.request.getAutoRetryMaxAttempts() >= 0 ? item.request.getAutoRetryMaxAttempts() : configuration.autoRetryMaxAttempts;
        for (int attempt = 0; ; attempt++) {
            try {
                download(item);
                return;
            } catch (IOException e) {
                if (item.status != Status.DOWNLOADING)
                    return;
                if (attempt >= attempts) {
                    fail(item, Error.CONNECTION_FAILED, e);
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    private void fail(Item item, Error error, Throwable throwable) {
        item.status = Status.FAILED;
        post(l -> l.onError(item, error, throwable));
    }

    private void download(Item item) throws IOException {
        File file = new File(item.request.getFile());
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        try (Downloader.Response response = configuration.downloader.execute(item.request.getUrl())) {
            if (!response.isSuccessful()) {
                fail(item, Error.REQUEST_NOT_SUCCESSFUL, null);
                return;
            }
            long total = response.contentLength;
            long done = 0;
            long start = System.currentTimeMillis();
            long lastReport = 0;
            byte[] buffer = new byte[8192];
            try (OutputStream out = new FileOutputStream(file)) {
                int n;
                while ((n = response.body.read(buffer)) != -1) {
                    if (item.status != Status.DOWNLOADING)
                        return;
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    int percent = total > 0 ? (int) (done * 100 / total) : -1;
                    if (percent != item.progress || now - lastReport >= 1000) {
                        item.progress = percent;
                        lastReport = now;
                        long speed = done * 1000 / Math.max(1, now - start);
                        long eta = total > 0 ? (total - done) * 1000 / Math.max(1, speed) : -1;
                        post(l -> l.onProgress(item, eta, speed));
                    }
                }
            }
            synchronized (item) {
                if (item.status != Status.DOWNLOADING)
                    return;
                item.progress = 100;
                item.status = Status.COMPLETED;
            }
            post(l -> l.onCompleted(item));
        }
    }

    @Override
    public Fetch addListener(FetchListener listener) {
        listeners.add(listener);
        return this;
    }

    @Override
    public Fetch removeListener(FetchListener listener) {
        listeners.remove(listener);
        return this;
    }

    @Override
    public Fetch pause(int id) {
        Item item = items.get(id);
        if (item != null) {
            synchronized (item) {
                if (item.status != Status.QUEUED && item.status != Status.DOWNLOADING)
                    return this;
                // Pausing only stops the copy at its next read, and there is no resume here,
                // unlike the real Fetch.
                item.status = Status.PAUSED;
            }
            post(l -> l.onPaused(item));
        }
        return this;
    }

    @Override
    public Fetch cancelAll() {
        synchronized (items) {
            for (Item item : items.values()) {
                synchronized (item) {
                    if (item.status == Status.COMPLETED || item.status == Status.FAILED || item.status == Status.CANCELLED)
                        continue;
                    item.status = Status.CANCELLED;
                }
                post(l -> l.onCancelled(item));
            }
        }
        return this;
    }

    @Override
    public Fetch removeAllWithStatus(Status status) {
        synchronized (items) {
            for (Iterator<Item> it = items.values().iterator(); it.hasNext(); ) {
                Item item = it.next();
                if (item.status == status) {
                    it.remove();
                    post(l -> l.onRemoved(item));
                }
            }
        }
        return this;
    }

    @Override
    public void close() {
        closed = true;
        executor.shutdown();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }
}
