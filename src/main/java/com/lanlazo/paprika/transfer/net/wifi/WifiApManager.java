/*
 * Drives the device's portable Wi-Fi hotspot by calling WifiManager hotspot methods that the
 * static initializer looks up once by reflection. The instance wrappers invoke those methods on
 * wifiManager and turn any failure into false, null or WIFI_AP_STATE_FAILED. create and stop
 * switch the hotspot and can report the outcome through ApStateCallback from a polling thread.
 * createAndWait and stopAndWait block the caller until the state settles, either by polling or
 * through an ApMonitorThread that listens for state broadcasts. previousConfig carries the hotspot
 * configuration saved before a start so that a later stop can write it back, and parsePeerList
 * lists hosts from the kernel ARP table.
 */
package com.lanlazo.paprika.transfer.net.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.WorkerThread;

import com.lanlazo.paprika.transfer.hotspot.ApStateFailureTask;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class WifiApManager {
    /**
     * Assigned in the static initializer rather than inline, unlike the neighbouring extras.
     */
    public static final String EXTRA_PREVIOUS_WIFI_AP_STATE;
    public static final String EXTRA_WIFI_AP_FAILURE_REASON = "wifi_ap_error_code";
    public static final String EXTRA_WIFI_AP_STATE = "wifi_state";
    public static final int SAP_START_FAILURE_GENERAL = 0;
    public static final int SAP_START_FAILURE_NO_CHANNEL = 1;
    public static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    public static final String WIFI_HOTSPOT_CLIENTS_CHANGED_ACTION = "android.net.wifi.WIFI_HOTSPOT_CLIENTS_CHANGED";
    /**
     * Filled by the static initializer; a handle stays null when its own lookup or an earlier one
     * threw, and the wrappers below then catch the resulting exception.
     */
    public static Method setWifiApEnabledMethod;
    public static Method getWifiApConfigurationMethod;
    public static Method getWifiApStateMethod;
    public static Method setWifiApConfigurationMethod;
    public static Method isPortableHotspotSupportedMethod;
    /**
     * True only when all five methods and all five state fields were found.
     */
    public static boolean reflectionSupported;
    /**
     * Not compile-time constants: each holds the platform value read by reflection, or the
     * fallback from 10 to 14 when its lookup did not run, so they can't be used as switch labels.
     */
    public static final int WIFI_AP_STATE_DISABLING;
    public static final int WIFI_AP_STATE_DISABLED;
    public static final int WIFI_AP_STATE_ENABLING;
    public static final int WIFI_AP_STATE_ENABLED;
    public static final int WIFI_AP_STATE_FAILED;

    /**
     * Written by create and both createAndWait overloads, and may be null when the reflective read
     * fails; stop and stopAndWait clear it after use, so it can be restored only once per start.
     */
    public WifiConfiguration previousConfig;
    public final WifiManager wifiManager;
    public final IntentFilter intentFilter;
    /**
     * Handles only the state-change action: it reads the new state and maps it through
     * stateToString, which throws for any value outside the five constants. It is active only
     * between registerReceiver and unregisterReceiver.
     */
    public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equals(WifiApManager.WIFI_HOTSPOT_CLIENTS_CHANGED_ACTION)) {
                if (intent.getAction().equals(WifiApManager.WIFI_AP_STATE_CHANGED_ACTION)) {
                    int state = intent.getExtras().getInt(WifiApManager.EXTRA_WIFI_AP_STATE);
                    String stateText = WifiApManager.stateToString(state);
                }
            }
        }
    };
    /**
     * The filter built here is the one registerReceiver uses for stateReceiver.
     */
    public WifiApManager(Context context) {
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.intentFilter = new IntentFilter();
        this.intentFilter.addAction(WIFI_HOTSPOT_CLIENTS_CHANGED_ACTION);
        this.intentFilter.addAction(WIFI_AP_STATE_CHANGED_ACTION);
    }



    /**
     * getDeclaredField sees only fields declared on the object's own runtime class, not on its
     * superclasses. Any error is printed and swallowed, so callers can't tell whether the write
     * happened.
     */
    public static void setFieldValue(Object obj, String name, Object value) {
        try {
            final Class cls = obj.getClass();
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(obj, value);
            field.setAccessible(false);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clearing every bitset first leaves only the bits set below: WPA-PSK key management with open
     * auth, TKIP and CCMP ciphers, and both the WPA and RSN protocols.
     */
    public static WifiConfiguration createWifiConfig(String ssid, String preSharedKey) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.preSharedKey = preSharedKey;
        config.hiddenSSID = false;
        config.status = WifiConfiguration.Status.ENABLED;
        config.allowedKeyManagement.clear();
        config.allowedGroupCiphers.clear();
        config.allowedProtocols.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedAuthAlgorithms.clear();

        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK); // WPA인 경우 설정

        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN); // WPA인 경우 필수
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP); // WPA인 경우 설정
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP); // WPA인 경우 설정

        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP); // WPA인 경우 설정
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP); // WPA인 경우 설정

        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA); // WPA인 경우 필수
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        // The reflective read swallows every error and leaves the profile null, which skips the
        // mirroring when the platform has no such field.
        Object mWifiApProfile = null;
        try {
            Field field1 = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            field1.setAccessible(true);
            mWifiApProfile = field1.get(config);
            field1.setAccessible(false);

        } catch(Exception ex) { }

        if(mWifiApProfile != null) {
            // Mirror the settings into the hidden hotspot profile when the platform has one
            setFieldValue(mWifiApProfile, "SSID", config.SSID);
            setFieldValue(mWifiApProfile, "key", config.preSharedKey);
            setFieldValue(mWifiApProfile, "dhcpEnable", 1);
            setFieldValue(mWifiApProfile, "secureType", "wpa-psk");

        }
        return config;
    }

    public static List<WifiApDevice> parsePeerList(int timeout) {
        ArrayList<WifiApDevice> peerList = new ArrayList<WifiApDevice>();
        String line;
        String[] lineData;

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/net/arp"));
            while ((line = reader.readLine()) != null) {
                lineData = line.split(" +");
                if ((lineData.length >= 4) && lineData[3].matches("..:..:..:..:..:..")) {
                    InetAddress address = InetAddress.getByName(lineData[0]);
                    boolean alive = address.isReachable(timeout);
                    peerList.add(new WifiApDevice(lineData[0], lineData[3], lineData[5], alive));
                }
            }
        } catch (Exception e) {
            Log.e("com.lanlazo.paprika.transfer.net.wifi.WifiApManager", e.toString());
        } finally {
            if(reader != null) try { reader.close(); } catch (IOException e) { Log.e("com.lanlazo.paprika.transfer.net.wifi.WifiApManager", e.getMessage()); }
        }
        return peerList;
    }

    /**
     * Uses an if chain because the constants are only known at class initialization; any unknown
     * value, such as -1, throws IllegalArgumentException.
     */
    public static String stateToString(int state) {
        if (state == WIFI_AP_STATE_DISABLING) {
            return "WIFI_AP_STATE_DISABLING";
        }
        if (state == WIFI_AP_STATE_DISABLED) {
            return "WIFI_AP_STATE_DISABLED";
        }
        if (state == WIFI_AP_STATE_ENABLING) {
            return "WIFI_AP_STATE_ENABLING";
        }
        if (state == WIFI_AP_STATE_ENABLED) {
            return "WIFI_AP_STATE_ENABLED";
        }
        if (state == WIFI_AP_STATE_FAILED) {
            return "WIFI_AP_STATE_FAILED";
        }
        throw new IllegalArgumentException();
    }

    public boolean create(String ssid, String preSharedKey) {
        return create(ssid, preSharedKey, null);
    }

    /**
     * Returns false at once if station Wi-Fi is on and can't be switched off. The current hotspot
     * configuration is saved before the new one is enabled. With a callback, a refused enable
     * reports onFailure(false) on the calling thread. Otherwise a new thread polls up to 30 times
     * at 500 ms, about 15 s: ENABLED gives onSuccess, FAILED gives onFailure(false), running out
     * gives onFailure(true), and an interrupt ends the thread with no callback. Callbacks then run
     * on that worker thread.
     */
    public boolean create(String ssid, String preSharedKey, final ApStateCallback callback) {
        if(wifiManager.isWifiEnabled()) {
            if(!wifiManager.setWifiEnabled(false)) {
                return false;
            }
        }

        WifiConfiguration config = createWifiConfig(ssid, preSharedKey);
        previousConfig = getWifiApConfiguration();
        boolean ret = setWifiApEnabled(config, true);

        if(callback != null) {
            if (!ret) {
                callback.onFailure(false);

            } else {
                Thread workThread = new Thread(new Runnable() {
                    public void run() {
                        for (int i = 0; i < 30; i++) {
                            int currentState = getWifiApState();
                            if (currentState == WIFI_AP_STATE_ENABLED) {
                                callback.onSuccess();
                                return;
                            } else if(currentState == WIFI_AP_STATE_FAILED) {
                                callback.onFailure(false);
                                return;
                            } else {
                                try {
                                    Thread.sleep(500);
                                } catch(InterruptedException ex) {
                                    ex.printStackTrace();
                                    return;
                                }
                            }
                        }
                        callback.onFailure(true);
                    }
                });
                workThread.start();
            }
        }
        return ret;
    }

    public boolean createAndWait(Context context, String ssid, String preSharedKey, CancelCallback cancelCallback) {
        if(wifiManager.isWifiEnabled()) {
            if(!wifiManager.setWifiEnabled(false))
                return false;
        }

        WifiConfiguration config = createWifiConfig(ssid, preSharedKey);

        previousConfig = getWifiApConfiguration();
        // Switches the hotspot off using the saved configuration before the monitor thread enables
        // the new one from its own looper.
        setWifiApEnabled(previousConfig, false);
        ApMonitorThread monitorThread = new ApMonitorThread(context);

        monitorThread.startCallback = new StartCallback(config, cancelCallback);
        monitorThread.start();
        try {
            // Blocks until the monitor's looper quits: on an ENABLED broadcast, after more than 30
            // ticks of 500 ms, or when cancelled.
            monitorThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // apState holds the last broadcast state, or 0 if none arrived; anything other than
        // ENABLED puts the saved configuration back.
        final boolean retValue = (monitorThread.apState == WIFI_AP_STATE_ENABLED);

        if(!retValue) {
            setWifiApConfiguration(previousConfig);
        }

        return retValue;
    }

    /**
     * Enables on a worker thread, waits 1 s, then checks up to 30 times at 1 s intervals. ENABLED,
     * FAILED, a cancel or an interrupt ends the loop. The result comes from a fresh state query
     * after join, not from the state that ended the loop, and a cancelled start can still report
     * true if it finished meanwhile.
     */
    public boolean createAndWait(String ssid, String preSharedKey, CancelCallback cancelCallback) {
        if(wifiManager.isWifiEnabled()) {
            if(!wifiManager.setWifiEnabled(false))
                return false;
        }

        final WifiConfiguration config = createWifiConfig(ssid, preSharedKey);

        previousConfig = getWifiApConfiguration();

        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                setWifiApEnabled(config, true);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                for (int i = 0; i < 30; i++) {
                    int currentState = getWifiApState();
                    String.format("State: %d, Wait %d", currentState, i);
                    if (currentState == WIFI_AP_STATE_ENABLED) return;
                    else if (currentState == WIFI_AP_STATE_FAILED) return;
                    if(cancelCallback != null) {
                        if (cancelCallback.isCanceled()) return;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
            }
        });
        workThread.start();

        try {
            workThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return getWifiApState() == WIFI_AP_STATE_ENABLED;
    }

    /**
     * A 300 ms reachability timeout per ARP entry; file I/O and network probes are the reason for
     * the worker-thread annotation.
     */
    @WorkerThread
    public List<WifiApDevice> getPeerList() {
        return getPeerList(300);
    }

    @WorkerThread
    public List<WifiApDevice> getPeerList(int timeout) {
        return parsePeerList(timeout);
    }

    /**
     * Returns null on any reflective failure, including a null handle from the static lookup.
     */
    public WifiConfiguration getWifiApConfiguration() {
        try {
            return (WifiConfiguration) getWifiApConfigurationMethod.invoke(wifiManager);
        } catch (Exception e) {
            Log.e("com.lanlazo.paprika.transfer.net.wifi.WifiApManager", "", e);
            return null;
        }
    }

    /**
     * Any failure reads as FAILED, so every polling loop in this class stops at once instead of
     * waiting out its timeout.
     */
    public int getWifiApState() {
        try {
            return (Integer) getWifiApStateMethod.invoke(wifiManager);
        } catch (Exception e) {
            Log.e("com.lanlazo.paprika.transfer.net.wifi.WifiApManager", "", e);
            return WIFI_AP_STATE_FAILED;
        }
    }

    public WifiManager getWifiManager() {
        return this.wifiManager;
    }

    public boolean isWifiApEnabled() {
        return (getWifiApState() == WIFI_AP_STATE_ENABLED);
    }

    /**
     * The platform's answer is checked first; reflectionSupported only matters when that call
     * returns false. A missing handle throws here and yields false, and in that case
     * reflectionSupported is false anyway.
     */
    public boolean isWifiApSupported() {
        try {
            return ((Boolean) isPortableHotspotSupportedMethod.invoke(wifiManager) || reflectionSupported);
        } catch (Exception e) {
            Log.e("com.lanlazo.paprika.transfer.net.wifi.WifiApManager", "", e);
            return false;
        }
    }

    /**
     * Must be paired with unregisterReceiver on the same context; Android throws
     * IllegalArgumentException when unregistering a receiver that isn't registered.
     */
    public void registerReceiver(Context context) {
        context.registerReceiver(stateReceiver, intentFilter);
    }

    public boolean setWifiApConfiguration(WifiConfiguration config) {
        try {
            return ((Boolean) setWifiApConfigurationMethod.invoke(wifiManager, config));
        } catch (Exception e) {
            Log.e("com.lanlazo.paprika.transfer.net.wifi.WifiApManager", "", e);
            return false;
        }
    }

    public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        try {
            return (Boolean) setWifiApEnabledMethod.invoke(wifiManager, config, enabled);
        } catch (Exception e) {
            Log.e("com.lanlazo.paprika.transfer.net.wifi.WifiApManager", "", e);
            return false;
        }
    }

    public boolean stop() {
        return stop(true, null);
    }

    /**
     * Does nothing and returns false unless the hotspot is currently ENABLED. With usePrevConfig
     * the saved configuration is written back first and also passed to the disable call; otherwise
     * the current one is passed. previousConfig is cleared whatever the outcome. The callback
     * logic mirrors create, with DISABLED as the success state.
     */
    public boolean stop(boolean usePrevConfig, final ApStateCallback callback) {
        if(getWifiApState() != WIFI_AP_STATE_ENABLED) return false;

        if(usePrevConfig) {
            setWifiApConfiguration(previousConfig);
        }

        boolean ret = setWifiApEnabled(usePrevConfig ? previousConfig : getWifiApConfiguration(), false);

        previousConfig = null;

        if(callback != null) {
            if (!ret) {
                callback.onFailure(false);

            } else {
                Thread workThread = new Thread(new Runnable() {
                    public void run() {
                        for (int i = 0; i < 30; i++) {
                            int currentState = getWifiApState();
                            if (currentState == WIFI_AP_STATE_DISABLED) {
                                callback.onSuccess();
                                return;
                            } else if(currentState == WIFI_AP_STATE_FAILED) {
                                callback.onFailure(false);
                                return;
                            } else {
                                try {
                                    Thread.sleep(500);
                                } catch(InterruptedException ex) {
                                    ex.printStackTrace();
                                    return;
                                }
                            }
                        }
                        callback.onFailure(true);
                    }
                });
                workThread.start();
            }
        }
        return ret;
    }

    /**
     * Disables first and only then writes the saved configuration back, the reverse of stop. A
     * refused disable returns false without waiting. Otherwise the caller blocks while up to 30
     * checks run 500 ms apart, and the result is a fresh query for DISABLED after join.
     */
    public boolean stopAndWait(boolean usePrevConfig, CancelCallback cancelCallback) {
        if(getWifiApState() != WIFI_AP_STATE_ENABLED) return false;

        boolean ret = setWifiApEnabled(usePrevConfig ? previousConfig : getWifiApConfiguration(), false);

        if(usePrevConfig) {
            setWifiApConfiguration(previousConfig);
        }

        previousConfig = null;

        if(!ret) return ret;

        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 30; i++) {
                    int currentState = getWifiApState();
                    String.format("State: %d, Wait %d", currentState, i);
                    if (currentState == WIFI_AP_STATE_DISABLED) return;
                    else if (currentState == WIFI_AP_STATE_FAILED) return;
                    if(cancelCallback != null) {
                        if (cancelCallback.isCanceled()) return;
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
            }
        });
        workThread.start();

        try {
            workThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return getWifiApState() == WIFI_AP_STATE_DISABLED;
    }

    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(stateReceiver);
    }

    /**
     * Polled once per wait round after the state check; returning true ends the wait early, and
     * the caller then reports whatever state holds at that moment.
     */
    public interface CancelCallback {
        boolean isCanceled();
    }

    // Start request handed to the monitor thread: the configuration to enable, the cancel check and the poll count
    public static class StartCallback implements ApMonitorThread.ApStartCallback {
        /**
         * Counts 500 ms monitor ticks; reset to zero when the looper starts, and the monitor quits
         * once it passes 30, after about 15.5 s.
         */
        public int attempts = 0;
        public final WifiConfiguration config;
        public final CancelCallback cancelCallback;

        public StartCallback(WifiConfiguration config, CancelCallback cancelCallback) {
            this.config = config;
            this.cancelCallback = cancelCallback;
        }
    }

    /**
     * A HandlerThread whose looper hosts both the state receiver and the timeout ticks.
     * ApStartCallback is an empty marker that the code always casts to StartCallback, so that is
     * the only implementation it accepts.
     */
    public static class ApMonitorThread extends HandlerThread {
        public interface ApStartCallback {

        }

        public Context context;
        public Handler handler;
        public WifiApManager apManager;

        public ApStartCallback startCallback;

        /**
         * Registered with this thread's handler, so it runs on the monitor looper. It stores the
         * state (-1 when the extra is absent), quits the looper on ENABLED and, on FAILED, posts
         * an ApStateFailureTask built from the request and this thread.
         */
        public BroadcastReceiver apStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                apState = intent.getIntExtra(EXTRA_WIFI_AP_STATE, -1);
                String.format("AP State : %d", apState);
                int state = apState;
                if(startCallback != null) {
                    StartCallback callback = (StartCallback) startCallback;
                    String.format("APManager State Changed : %d", state);
                    if(state == WIFI_AP_STATE_ENABLED) {
                        quit();
                    }
                    if(state == WIFI_AP_STATE_FAILED) {
                        handler.post(new ApStateFailureTask(callback, ApMonitorThread.this));
                    }
                }
            }
        };

        /**
         * Written on the monitor thread and read by the caller after join.
         */
        public volatile int apState;

        public ApMonitorThread(Context context) {
            super("ap_monitor_thread");
            this.context = context;
        }

        /**
         * Order matters: the handler must exist before the receiver is registered on it, and the
         * receiver is registered before enabling so the ENABLED broadcast can't be missed. A
         * separate WifiApManager is built from the stored context to issue the enable call.
         * createAndWait sets startCallback before start(), which the tick below depends on.
         */
        @Override
        public void onLooperPrepared() {
            super.onLooperPrepared();

            handler = new Handler(getLooper());
            apManager = new WifiApManager(context);

            context.registerReceiver(apStateReceiver, new IntentFilter(WIFI_AP_STATE_CHANGED_ACTION), null, handler);

            StartCallback streamSocketCallback = (StartCallback)startCallback;
            if(streamSocketCallback != null) {
                streamSocketCallback.attempts = 0;
                apManager.setWifiApEnabled(streamSocketCallback.config, true);
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A tick that fires after the looper quit does nothing.
                    if(!isAlive()) return;

                    boolean complete;
                    StartCallback callback = (StartCallback)startCallback;
                    String.format("APManager Wait : %d", ++callback.attempts);
                    // Example: the 31st tick makes attempts 31 > 30 and quits; a cancel quits
                    // earlier.
                    complete = (callback.attempts > 30) || (callback.cancelCallback != null && callback.cancelCallback.isCanceled());
                    if(!complete) {
                        handler.postDelayed(this, 500);
                    } else {
                        quit();
                    }
                }
            }, 500);
        }

        /**
         * super.run() returns only after quit(), so the receiver stays registered exactly for the
         * looper's lifetime before it is removed here.
         */
        @Override
        public void run() {
            super.run();
            context.unregisterReceiver(apStateReceiver);
            ApStartCallback callback = startCallback;
            if(callback != null) {
                StartCallback startRequest = (StartCallback) callback;
                quit();
            }
            apManager = null;
        }
    }

    public interface ApStateCallback {
        void onSuccess();
        void onFailure(boolean isTimeout);
    }

    static {
        // Finals are assigned after the try because a final can't be assigned inside a try and
        // again in its catch. Lookups run in order, methods first, then fields; the first
        // exception skips the rest, leaving the fallback value for every state not yet read.
        // getInt(null) reads a static field.
        EXTRA_PREVIOUS_WIFI_AP_STATE = "previous_wifi_state";

        int s0 = 10, s1 = 11, s2 = 12, s3 = 13, s4 = 14;

        try {
            setWifiApEnabledMethod = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            getWifiApConfigurationMethod = WifiManager.class.getMethod("getWifiApConfiguration");
            getWifiApStateMethod = WifiManager.class.getMethod("getWifiApState");
            setWifiApConfigurationMethod = WifiManager.class.getMethod("setWifiApConfiguration", WifiConfiguration.class);
            isPortableHotspotSupportedMethod = WifiManager.class.getMethod("isPortableHotspotSupported");

            s0 = WifiManager.class.getDeclaredField("WIFI_AP_STATE_DISABLING").getInt(null);
            s1 = WifiManager.class.getDeclaredField("WIFI_AP_STATE_DISABLED").getInt(null);
            s2 = WifiManager.class.getDeclaredField("WIFI_AP_STATE_ENABLING").getInt(null);
            s3 = WifiManager.class.getDeclaredField("WIFI_AP_STATE_ENABLED").getInt(null);
            s4 = WifiManager.class.getDeclaredField("WIFI_AP_STATE_FAILED").getInt(null);

            reflectionSupported = true;
        } catch(Exception ex) {
            reflectionSupported = false;
        }

        WIFI_AP_STATE_DISABLING = s0;
        WIFI_AP_STATE_DISABLED = s1;
        WIFI_AP_STATE_ENABLING = s2;
        WIFI_AP_STATE_ENABLED = s3;
        WIFI_AP_STATE_FAILED = s4;
    }
}
