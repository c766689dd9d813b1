/*
 * Runs a receive for a key, either by itself or through a delegate download task that it creates
 * and drives. A key that starts with "http" and whose URL host is not in hostDomains gets an HTTP
 * delegate at construction. During the normal transfer, a TaskException with code 536 switches the
 * receive to a link-sharing delegate. The listener, options and API server set on the wrapper are
 * cached so that startDelegate can replay them onto a delegate, so they must be set before run.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;

public class DownloadWrapperTask extends DownloadTask {
    public BaseTask.OnTaskListener listener2;
    public String referrer;
    public BaseTask.IOption option2;
    public DownloadTask delegate;

    public final static String[] hostDomains = {"send-anywhere.com", "eoq.kr", "sendanywhe.re", "send.ky"};

    public DownloadWrapperTask(Context context, String key) {
        this(context, key, null);
    }

    public DownloadWrapperTask(Context context, String key, Uri fileName) {
        super(context, key, fileName);

        boolean httpLink = false;

        if (key.startsWith("http")) {
            try {
                URL url = new URL(key);

                httpLink = !Arrays.asList(hostDomains).contains(url.getHost());
            } catch (MalformedURLException e) {
                // A malformed URL leaves httpLink false, so the key is received through the
                // superclass path.
                e.printStackTrace();
            }
        }
        if (httpLink) {
            delegate = new DownloadHttpTask(context, key, fileName);
        }
    }

    @Override
    public void await() {
        super.await();
    }

    @Override
    public void setApiServer(String server) {
        super.setApiServer(server);
        referrer = server;
    }

    @Override
    public void cancel() {
        super.cancel();
        if (delegate != null) delegate.cancel();
    }

    @Override
    public String getAnalyticsCategory() {
        return (delegate != null) ? delegate.getAnalyticsCategory() : "recv";
    }

    @Override
    public Object getValue(int id) {
        return (delegate != null) ? delegate.getValue(id) : super.getValue(id);
    }

    @Override
    public void doTransfer() throws TaskException, IOException, JSONException {
        try {
            super.doTransfer();
        } catch (TaskException e) {
            if (e.errorCode == 536) {
                // This calls the superclass directly, so listener2 stays cached for the delegate
                // while the wrapper's own listener is detached.
                super.setOnTaskListener(null);

                delegate = new DownloadLinkSharingTask(context, key, sourceUri);
                startDelegate();
            }

            // The exception is rethrown both for other codes and after startDelegate has returned.
            throw e;
        }
    }

    @Override
    public void progress(int eventType, int value, Object obj) {
        // Once a delegate exists, the wrapper's own progress events are routed into the delegate
        // instead of the superclass.
        if (delegate != null) {
            delegate.progress(eventType, value, obj);
        } else {
            super.progress(eventType, value, obj);
        }
    }

    public final void startDelegate() {
        if (listener2 != null) delegate.setOnTaskListener(listener2);
        if (option2 != null) delegate.setOptionValues(option2);
        if (referrer != null) delegate.setApiServer(referrer);

        // start is followed by await, so the caller of run or doTransfer waits on the delegate
        // here.
        delegate.start();
        delegate.await();
    }

    @Override
    public void run() {
        if (delegate != null) {
            startDelegate();
        } else {
            super.run();
        }
    }

    @Override
    public void setOnTaskListener(BaseTask.OnTaskListener listener) {
        super.setOnTaskListener(listener);
        listener2 = listener;
    }

    @Override
    public void setOptionValues(BaseTask.IOption option) {
        super.setOptionValues(option);
        option2 = option;
    }
}
