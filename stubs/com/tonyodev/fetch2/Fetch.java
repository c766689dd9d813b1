// Stand-in for Fetch2 (com.tonyodev.fetch2): the download manager; Impl.getInstance gives a working one
// that downloads requests on configuration.concurrentLimit threads through the configured downloader (OkHttp when set).
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Func;

public interface Fetch {
    Fetch enqueue(Request request, Func<Request> func, Func<Error> func2);
    Fetch addListener(FetchListener listener);
    Fetch removeListener(FetchListener listener);
    Fetch pause(int id);
    Fetch cancelAll();
    Fetch removeAllWithStatus(Status status);
    void close();
    boolean isClosed();

    class Impl {
        public static Fetch getInstance(FetchConfiguration configuration) {
            return new QueueFetch(configuration);
        }
    }
}
