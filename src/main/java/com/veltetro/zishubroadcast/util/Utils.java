/*
 * Static helpers used across the app: debug logging under one tag, MD5 hex and the daily request
 * signature, phone and email checks, network state, image scaling and screenshots, and date
 * parsing and day differences. Failures are logged and turned into empty strings, nulls or no-ops
 * rather than thrown.
 */
package com.veltetro.zishubroadcast.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;

import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class Utils {
    private static final String TAG = "zishu";

    public static void log(String msg) {
        // valueOf turns a null message, such as one from an exception without a message, into the
        // text null.
        Log.d(TAG, String.valueOf(msg));
    }

    public static String md5(String str) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff prints each byte as two lowercase hex digits, giving 32
                // characters in all.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            log(e.getMessage());
            return "";
        }
    }

    /**
     * 请求签名，按天变化
     */
    public static String getSignature() {
        // The date uses the device's default time zone, so the signature changes at local
        // midnight; client and server must agree on the day.
        return md5("zishu" + new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date()));
    }

    public static boolean isMobile(String str) {
        // Accepts eleven digits: a leading 1, a second digit from 3 to 9, then nine more.
        return str != null && Pattern.matches("^1[3-9]\\d{9}$", str);
    }

    public static boolean isEmail(String str) {
        return str != null && Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", str);
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as disconnected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 把src的图片缩放为width*height，以quality质量的jpg写到dst
     */
    public static void transImage(String src, String dst, int width, int height, int quality) {
        Bitmap bitmap = BitmapFactory.decodeFile(src);
        if (bitmap == null) {
            return;
        }
        // Scales to exactly width by height, so the aspect ratio changes when they differ from the
        // source's; an unreadable source writes nothing.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        try (FileOutputStream out = new FileOutputStream(dst)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {
            log(e.getMessage());
        }
    }

    /**
     * 截屏，去掉状态栏
     */
    public static Bitmap snapShotWithoutStatusBar(Activity activity) {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        // frame.top is the status bar height, clamped so at least one row remains: a 1920-row view
        // with a top of 72 keeps rows 72 to 1919.
        int statusBarHeight = Math.max(0, Math.min(frame.top, view.getHeight() - 1));
        return Bitmap.createBitmap(bitmap, 0, statusBarHeight, view.getWidth(), view.getHeight() - statusBarHeight);
    }

    public static Date StrToDate(String str) {
        try {
            // Unparseable text returns null, which callers must check before calling daysBetween.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(str);
        } catch (Exception e) {
            log(e.getMessage());
            return null;
        }
    }

    /**
     * first到second之后还有几天（first - second，按天计）
     */
    public static int daysBetween(Date first, Date second) {
        // Partial days round up: a difference of 1.5 days gives 2, and minus half a day gives 0.
        // Both dates must be non-null.
        return (int) Math.ceil((first.getTime() - second.getTime()) / (1000.0 * 60 * 60 * 24));
    }
}
