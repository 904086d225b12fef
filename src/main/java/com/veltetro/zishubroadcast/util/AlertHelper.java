package com.veltetro.zishubroadcast.util;

import android.widget.Toast;

import com.veltetro.zishubroadcast.App;

/**
 * Toasts through the application context, so callers need no Context of their own.
 */
public class AlertHelper {

    public static void showToast(String msg) {
        if (msg == null) {
            return;
        }
        Toast.makeText(App.appContext, msg, Toast.LENGTH_SHORT).show();
    }
}
