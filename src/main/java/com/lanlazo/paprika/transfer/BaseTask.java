/*
 * Base for background API tasks. start() creates a main-looper TaskHandler, binds an ApiClient and
 * runs the subclass's run() on a new thread. progress() posts state changes to the listener on the
 * main thread, and every ERROR state also posts an analytics event. Cancellation is one atomic
 * flag read by retryCall and waitSeconds, plus a disconnect on a separate thread. resolveHost
 * turns a URL into an IP form through a DomainToIpConverter when DNS lookup fails.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.CallSuper;

import com.lanlazo.paprika.transfer.net.ApiClient;
import com.lanlazo.paprika.transfer.net.NetworkUtils;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

abstract public class BaseTask implements Runnable {
    public static String apiKey = null;
    public static OnAnalyticsCallback analyticsCallback = null;

    /**
     * Inner class, so instances are created within a task; errorCode carries a DetailedState
     * value.
     */
    public class TaskException extends Exception {
        public int errorCode = 0;

        public TaskException(int errorCode) {
            this.errorCode = errorCode;
        }

        public TaskException(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }
    }

    public static class State {
        public static final int UNKNOWN = 0;
        public static final int FINISHED = 1;
        public static final int ERROR = 2;
    }

    /**
     * Detailed codes begin at 257, above the State values, so one stateToString can name both
     * kinds.
     */
    public static class DetailedState {
        public static final int UNKNOWN = BaseTask.State.UNKNOWN;

        public static final int FINISHED_SUCCESS = 257;
        public static final int FINISHED_CANCEL = 258;
        public static final int FINISHED_ERROR = 259;


        public static final int ERROR_WRONG_API_KEY = 513;
        public static final int ERROR_SERVER_WRONG_PROTOCOL = 514;
        public static final int ERROR_SERVER_NETWORK = 515;
    }

    public static class BaseOption {
        public static final int API_SERVER = 1;
    }

    public static class Value {
    }

    public interface IOption {
        String getApiServer();
    }

    public interface OnTaskListener {
        void onNotify(int state, int detailedState, Object value);
    }

    public interface OnAnalyticsCallback {
        void onEvent(String category, Bundle params);
    }

    /**
     * Delivers messages on the looper it was built with (the main looper in start). "what" 0x01
     * carries {state, detailedState, value} for the listener, and 0x02 carries {category, Bundle}
     * for analytics. The listener and callback are captured when start builds the handler, so
     * later setOnTaskListener calls do not reach it.
     */
    public static class TaskHandler extends Handler {

        public OnTaskListener listener;
        public OnAnalyticsCallback analyticsCallback;
        public TaskHandler(Looper looper, OnTaskListener listener, OnAnalyticsCallback analyticsCallback) {
            super(looper);
            this.listener = listener;
            this.analyticsCallback = analyticsCallback;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x01:
                    if (listener != null) {
                        Object[] args = (Object[]) msg.obj;
                        if (args.length >= 3) {
                            int state = (Integer) args[0];
                            int notifyState = (Integer) args[1];
                            Object value = args[2];

                            listener.onNotify(state, notifyState, value);
                        }
                    }
                    break;
                case 0x02:
                    if (analyticsCallback != null) {
                        Object[] args = (Object[]) msg.obj;
                        if (args.length >= 2) {
                            String category = (String) args[0];
                            Bundle params = (Bundle) args[1];

                            analyticsCallback.onEvent(category, params);
                        }
                    }
            }
        }
    }

    public DomainToIpConverter domainConverter;

    /**
     * Returns the input string when it is null or malformed, or when resolveHost returns the same
     * URL instance; the identity comparison relies on resolveHost returning its argument
     * unchanged.
     */
    public String resolveUrl(String url) {
        if (url != null) {
            try {
                URL address = new URL(url);
                URL newAddress = resolveHost(address);

                if (newAddress != address) {
                    url = newAddress.toString();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    public URL resolveHost(URL address) {
        if (domainConverter == null || address == null || NetworkUtils.isIpDomain(address)) {
            return address;
        }

        String serverAddress = null;
        try {
            serverAddress = InetAddress.getByName(address.getHost()).getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        if (serverAddress == null) {
            URL convertedAddress = null;
            String domain = address.getHost();
            if (domain != null) {
                try {
                    serverAddress = domainConverter.convert(domain);
                    String authority = (address.getUserInfo() != null ? address.getUserInfo() + "@" : "") + serverAddress
                            + (address.getPort() != -1 ? ":" + address.getPort() : "");
                    Uri newAddress = Uri.parse(address.toString()).buildUpon().scheme(address.getProtocol()).encodedAuthority(authority).build();
                    convertedAddress = new URL(newAddress.toString());
                } catch (Exception ignored) {
                }
            }
            if (convertedAddress != null) {
                return convertedAddress;
            }
        }
        return address;
    }

    public URL serverUrl;
    public Context context;
    public ApiClient connection;
    public long startTime;
    public OnTaskListener listener;
    public Handler handler;

    public static void setApiKey(String apiKey) {
        BaseTask.apiKey = apiKey;
    }

    public static void setOnAnalyticsCallback(OnAnalyticsCallback analyticsCallback) {
        BaseTask.analyticsCallback = analyticsCallback;
    }

    public Thread thread;

    public int lastErrorState = 0;
    public int lastState = 0;
    public Object lastStateObject = null;

    /**
     * Set by cancel and cleared by start; retryCall, waitSeconds and AuthBaseTask's loops read it.
     */
    public AtomicBoolean isCancelled = new AtomicBoolean();

    public BaseTask(Context context) {
        this.context = context;
        setApiServer("https://api.fileshare.example/api/v1/");
    }

    public abstract String getAnalyticsCategory();

    /**
     * Category is "s_<analytics category>_error". Like progress, this needs the handler that start
     * creates; before start, it throws NullPointerException.
     */
    public void sendErrorAnalytics(int errorState) {
        String category = String.format("s_%s_error", getAnalyticsCategory());
        Bundle params = new Bundle();
        params.putLong("value", errorState);
        handler.obtainMessage(0x02, new Object[]{category, params}).sendToTarget();
    }

    public void reportState(int state, int detailState) {
        if (state == State.ERROR) {
            sendErrorAnalytics(detailState);
        }
    }

    /**
     * count is the total number of attempts. Example with 3: failures one and two each wait
     * sleepInSec seconds, and failure three rethrows the exception. TaskException is never
     * retried. If cancellation ends the wait, the loop exits and the method returns without an
     * exception.
     */
    public final void retryCall(int count, int sleepInSec, Callable<Void> function) throws Exception {
        int i = 0;
        Exception exception;

        while (!isCancelled.get()) {
            try {
                function.call();
                return;
            } catch (TaskException e) {
                throw e;
            } catch (Exception e) {
                exception = e;
            }

            if (exception.getMessage() != null) {
                exception.getMessage();
            }

            if (++i < count && !isCancelled.get()) {
                waitSeconds(sleepInSec);
            } else {
                throw exception;
            }
        }
    }

    public AuthTokenValue getAuthTokenValue() {
        return null;
    }

    public void bindConnection(ApiClient connection) {
        this.connection = connection;
        this.connection.apiKey = apiKey;
        this.connection.taskTime = startTime;
    }

    /**
     * The disconnect runs on its own thread so the caller does not run the network teardown.
     */
    public void cancel() {
        isCancelled.set(true);
        if (this.connection != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connection.disconnect();
                }
            }).start();
        }
    }

    /**
     * Clears thread even when the join is interrupted, which lets start launch the task again.
     */
    public void await() {
        if (thread == null)
            return;

        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        thread = null;
    }

    public boolean isLoginRequired() {
        return false;
    }

    public Object getValue(int name) {
        switch (name) {
        }

        return null;
    }

    public void progress(int state, int detailState) {
        progress(state, detailState, null);
    }

    /**
     * lastState holds the last detailed code and lastStateObject the value reference;
     * lastErrorState keeps the last ERROR code for getLastErrorDetailedState.
     */
    public void progress(int state, int detailState, Object value) {
        if (detailState != lastState || value != lastStateObject) {
            String.format("%s:%s", stateToString(state), stateToString(detailState));

            lastState = detailState;
            lastStateObject = value;
        }

        if (state == State.ERROR) {
            lastErrorState = detailState;
        }

        Message message = handler.obtainMessage(0x01, new Object[]{state, detailState, value});
        message.sendToTarget();

        // Every ERROR state produces an analytics event through reportState.
        reportState(state, detailState);
    }

    public void setAuthTokenValue(AuthTokenValue authTokenValue) {
    }

    public void setDomainToIpConverter(DomainToIpConverter converter) {
        this.domainConverter = converter;
    }

    public void setOnTaskListener(OnTaskListener l) {
        listener = l;
    }

    public void setOption(int name, Object value) {
        switch (name) {
            case BaseOption.API_SERVER:
                setApiServer((String) value);
                break;
        }
    }

    public void setOptionValues(IOption option) {
        // A null API server keeps the current serverUrl.
        if (option.getApiServer() != null) {
            setApiServer(option.getApiServer());
        }
    }

    public void setApiServer(String value) {
        // A malformed value leaves the previous serverUrl in place.
        try {
            serverUrl = new URL(value);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * When a thread is already set, only FINISHED_ERROR is reported. A missing apiKey reports
     * ERROR_WRONG_API_KEY and then also reaches FINISHED_ERROR. The handler is created before
     * either report because progress posts through it.
     */
    public void start() {
        Looper looper = Looper.getMainLooper();
        if (thread == null) {
            handler = new TaskHandler(looper, listener, analyticsCallback);
            isCancelled.set(false);

            if (apiKey == null) {
                progress(State.ERROR, DetailedState.ERROR_WRONG_API_KEY);
            } else {
                startTime = System.currentTimeMillis();
                // An ApiClient bound earlier is kept; otherwise a new one is bound with the
                // startTime just recorded.
                if (connection == null) {
                    bindConnection(new ApiClient());
                }

                thread = new Thread(this);
                thread.start();

                return;
            }
        }
        progress(State.FINISHED, DetailedState.FINISHED_ERROR);
    }

    public void waitSeconds(int second) {
        // Sleeps in one-second steps so cancel ends the wait within about a second; an interrupt
        // skips only the current step.
        while (second-- > 0 && !isCancelled.get()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @CallSuper
    public String stateToString(int state) {
        switch (state) {
            case State.ERROR:
                return "ERROR";
            case State.FINISHED:
                return "FINISHED";
            case State.UNKNOWN:
                return "UNKNOWN";
            case DetailedState.ERROR_SERVER_NETWORK:
                return "ERROR_SERVER_NETWORK";
            case DetailedState.ERROR_SERVER_WRONG_PROTOCOL:
                return "ERROR_SERVER_WRONG_PROTOCOL";
            case DetailedState.ERROR_WRONG_API_KEY:
                return "ERROR_WRONG_API_KEY";
            case DetailedState.FINISHED_CANCEL:
                return "FINISHED_CANCEL";
            case DetailedState.FINISHED_ERROR:
                return "FINISHED_ERROR";
            case DetailedState.FINISHED_SUCCESS:
                return "FINISHED_SUCCESS";
        }
        // Unknown codes give null, so subclasses check their own codes first and then delegate
        // here.
        return null;
    }

    public int getLastErrorDetailedState() {
        return lastErrorState;
    }

}
