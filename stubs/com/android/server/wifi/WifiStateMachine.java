/*
 * Stand-in for the Wi-Fi service's state machine, part of the host program that loads this
 * extension and not rebuilt here. It creates NvWifi as the service does, answers NvWifi's app
 * property messages on its own handler thread, runs scan cycles through NvWifi's scan policy and
 * starts and stops the supplicant stand-in. What it did can be read back.
 */
package com.android.server.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.WorkSource;

import com.android.internal.util.AsyncChannel;

import vendor.nvidia.hardware.server.wifi.NvWifi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class WifiStateMachine {

    private final Context mContext;
    private final WifiNative mWifiNative = new WifiNative();
    private final WifiConnectivityManager mWifiConnectivityManager = new WifiConnectivityManager();
    private final List<Set<Integer>> mScans = Collections.synchronizedList(new ArrayList<>());
    private final Handler mHandler;
    private final NvWifi mNvWifi;

    public WifiStateMachine(Context context) {
        mContext = context;
        HandlerThread thread = new HandlerThread("WifiStateMachine");
        thread.start();
        mHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                AsyncChannel replyChannel = new AsyncChannel();
                // Only these two messages get an answer and any other is dropped, where the
                // service's state machine handles many more.
                if (message.what == NvWifi.CMD_NV_SET_APP_PROP) {
                    replyChannel.replyToMessage(message, message.what, mNvWifi.setProp(message));
                } else if (message.what == NvWifi.CMD_NV_GET_APP_PROP) {
                    replyChannel.replyToMessage(message, message.what, (Object) mNvWifi.getProp(message));
                }
            }
        };
        mNvWifi = new NvWifi(context, "wlan0", this, new WifiConfigManager(), mWifiConnectivityManager);
    }

    public NvWifi getNvWifi() {
        return mNvWifi;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public WifiNative getWifiNative() {
        return mWifiNative;
    }

    public WifiConnectivityManager getWifiConnectivityManager() {
        return mWifiConnectivityManager;
    }

    /**
     * One scan cycle: NvWifi's policy decides, the channels scanned are its split scan group (null:
     * all channels), and NvWifi hears of the results from the handler once they arrive.
     */
    public void startScan(int callingPid, int scanCounter, Bundle settings, WorkSource workSource) {
        // settings and workSource are ignored here, where the service's state machine passes them
        // on with its scan request.
        Message message = Message.obtain(mHandler, 0, callingPid, scanCounter);
        if (!mNvWifi.NvStartScan(message)) {
            return;
        }
        mScans.add(mNvWifi.getSplitScanFreqList());
        mHandler.post(mNvWifi::checkAndSetScan);
    }

    /** The channels of each scan run, in order; null stands for all channels. */
    public List<Set<Integer>> getScans() {
        return new ArrayList<>(mScans);
    }

    public void setSupplicantRunning(boolean running) {
        mWifiNative.setSupplicantRunning(running);
        Intent intent = new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        intent.putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, running);
        mContext.sendBroadcast(intent);
    }
}
