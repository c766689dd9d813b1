// Stand-in for Fetch2 (com.tonyodev.fetch2): settings of a Fetch instance.
package com.tonyodev.fetch2;

import android.content.Context;

import com.tonyodev.fetch2core.Downloader;

public class FetchConfiguration {
    final int concurrentLimit;
    final Downloader downloader;
    final int autoRetryMaxAttempts;

    private FetchConfiguration(Builder builder) {
        this.concurrentLimit = builder.concurrentLimit;
        this.downloader = builder.downloader;
        this.autoRetryMaxAttempts = builder.autoRetryMaxAttempts;
    }

    public static class Builder {
        private int concurrentLimit = 1;
        private Downloader downloader = new HttpUrlConnectionDownloader(Downloader.FileDownloaderType.SEQUENTIAL);
        private int autoRetryMaxAttempts = 0;

        /**
         * The context is ignored; the real builder needs it for its database.
         */
        public Builder(Context context) {
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            // Below one becomes one here; the real builder throws on a negative limit.
            this.concurrentLimit = Math.max(1, limit);
            return this;
        }

        /** Files are written as they arrive; there is no pre-allocation to switch. */
        public Builder preAllocateFileOnCreation(boolean preAllocate) {
            return this;
        }

        public Builder setHttpDownloader(Downloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public Builder setAutoRetryMaxAttempts(int attempts) {
            this.autoRetryMaxAttempts = attempts;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
