package com.selnelor.android.hianilib;

import android.util.Log;

/**
 * The library's log: info and error lines through android.util.Log.
 */
public class ALog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
