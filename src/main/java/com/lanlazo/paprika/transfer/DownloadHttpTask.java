/*
 * Downloads one file from a plain URL into the download folder over an ActiveEngine link session.
 * transferWithRetry waits for the network and skips the work when the files are already complete.
 * It then names the target file after the URL path and transfers it. A ResponseCodeException that
 * carries a new URL restarts the loop with that URL, up to five times. Resuming incomplete files
 * is always off.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;

import com.lanlazo.paprika.transfer.device.RequestCallback;
import com.lanlazo.paprika.transfer.http.ActiveEngine;
import com.lanlazo.paprika.transfer.http.LinkSession;
import com.lanlazo.paprika.transfer.http.StreamTransferTask;
import com.lanlazo.paprika.transfer.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadHttpTask extends DownloadTask {
    public String sourceUrl;

    public DownloadHttpTask(Context context, String sourceUrl) {
        this(context, sourceUrl, null);
    }

    public DownloadHttpTask(Context context, String sourceUrl, Uri downloadPath) {
        super(context, "Download", downloadPath);
        this.sourceUrl = sourceUrl;
        // Resume is forced off here and again in setOptionValues, so options applied later cannot
        // turn it back on.
        this.resumeIncompleted = false;
    }

    @Override
    public void doTransfer() {

    }

    @Override
    public boolean exchangeMode(com.lanlazo.paprika.transfer.net.TransferTask myState, String passKey, RequestCallback requestCallback) {
        return false;
    }

    public class ProgressReportingCallback extends FileProgressListener {
        public boolean progressReported = false;
        public ProgressReportingCallback(com.lanlazo.paprika.transfer.net.TransferTask state) {
            super(state);
        }

        @Override
        public void onProgress(URL targetUrl, Uri fileUri, long fileBandwidth, long fileLength, StreamTransferTask.TransferState transferState) {
            // The flag limits the two progress calls to the first callback; later callbacks go
            // straight to the parent listener.
            if (!progressReported) {
                progress(State.PREPARING, DetailedState.PREPARING_UPDATED_FILE_LIST, files);
                progress(State.TRANSFERRING, DetailedState.TRANSFERRING_START_NEW_FILE, files[0]);
                progressReported = true;
            }

            super.onProgress(targetUrl, fileUri, fileBandwidth, fileLength, transferState);
        }
    }

    public class TransferState extends com.lanlazo.paprika.transfer.net.TransferTask {
        public TransferState() {
            super(DownloadHttpTask.this.context, DownloadHttpTask.this.key);
            // Sets the state field directly and creates no engine; a session exists only after
            // notifyState("transfer").
            state = "transfer";
        }

        @Override
        public void notifyState(String state) {
            this.state = state;
            // Each switch to "transfer" replaces the engine, so a retry with a new URL gets a
            // fresh session.
            if ("transfer".equals(state)) {
                engine = new ActiveEngine(DownloadHttpTask.this.context);
            }
        }
    }

    @Override
    public com.lanlazo.paprika.transfer.net.TransferTask createSession(String id) {
        return new TransferState();
    }

    @Override
    public void transferWithRetry(com.lanlazo.paprika.transfer.net.TransferTask myState) {
        try {
            waitForNetwork();

            if (isAllFilesComplete()) {
                ((TransferState) myState).notifyState("complete");
            } else {
                ((TransferState) myState).notifyState("transfer");
            }

            // Marking the state complete makes this return early, so a finished download sends no
            // request.
            if (!myState.state.equals("transfer")) {
                return;
            }

            URL targetUrl = null;
            try {
                targetUrl = new URL(sourceUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                throw new TaskException(514, e.getMessage());
            }

            int retry = 0;
            if (files == null) {
                files = new DownloadFileState[1];
            }

            while (retry < 5) {
                try {
                    LinkSession mySession = myState.engine;
                    mySession.listener = new ProgressReportingCallback(myState);

                    // An existing first file state is kept and refilled with the new name and URI,
                    // so retries reuse the same state object.
                    TransferTask.FileState oldFileState = null;
                    if (files != null) {
                        oldFileState = files[0];
                    }
                    files = new DownloadFileState[1];

                    String recvName = new File(targetUrl.getPath()).getName();
                    if (sanitizeNames) {
                        recvName = sanitizeFileName(recvName);
                    }

                    String resolvedName = findAvailableName(recvName, 0L);
                    Uri uri = FileUtils.buildChildUri(context, downloadPath, resolvedName);

                    if (oldFileState != null) {
                        files[0] = oldFileState;
                        oldFileState.setFileInfo(context, uri, resolvedName, 0, -1L, 0L);
                    } else {
                        files[0] = new DownloadFileState(context, uri, resolvedName, 0, -1L, 0, false);
                    }

                    // Each new URL is also mapped to file index 0; earlier mappings stay in the
                    // map.
                    urlToFileIndex.put(targetUrl, 0);

                    try {
                        transferFile(mySession, targetUrl, files[0], 0);
                        mySession.executeAndClear(1);
                    } catch (StreamTransferTask.ResponseCodeException e) {
                        // A response error that carries a URL replaces the target, refreshes the
                        // engine and counts one retry. One without a URL, or one on the last
                        // attempt, is rethrown to the handlers below.
                        if (e.url != null && retry < 4) {
                            targetUrl = e.url;
                            ((TransferState) myState).notifyState("transfer");
                            retry++;
                        } else {
                            throw e;
                        }
                        continue;
                    }

                    // Reached only when the transfer finished without a response error. A response
                    // error on the fifth attempt is raised instead.
                    break;
                } catch (IOException e) {
                    // IOExceptions become code 522 and other exceptions become code 0.
                    throw new TaskException(522, e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new TaskException(0, e.getMessage());
                }
            }
        } catch (Throwable t) {
            // Lets any Throwable, checked or not, leave this method without a throws clause.
            throw sneakyThrow(t);
        }
    }

    @Override
    public String getAnalyticsCategory() {
        return "download_web";
    }

    @Override
    public void setOptionValues(BaseTask.IOption optionValues) {
        super.setOptionValues(optionValues);

        this.resumeIncompleted = false;
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so the original throwable is
        // thrown as is. The RuntimeException return type exists only so that callers can write
        // throw sneakyThrow(t).
        throw (T) thrown;
    }
}
