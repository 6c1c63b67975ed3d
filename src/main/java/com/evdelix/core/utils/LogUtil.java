/*
 * Sends the SDK's debug, warning and error messages to Android's log under one fixed tag.
 */
package com.evdelix.core.utils;

import android.util.Log;

/**
 * The SDK's log, under one tag.
 */
public class LogUtil {
    private static final String TAG = "EvdelixSDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
