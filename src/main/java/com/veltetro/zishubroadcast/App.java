/*
 * Keeps process-wide state in static fields that the rest of the app reads directly: onCreate sets
 * up the preferences store, one shared Volley request queue and the application context, so none
 * of these can be used before the Application is created. The logged-in user is held privately and
 * reached through setUser, getCurrentUser and isLogin. A static handler runs a one-second
 * countdown in CODE_TIME driven by messages 0 and 1.
 */
package com.veltetro.zishubroadcast;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;

import java.io.File;

public class App extends Application {
    public static Context appContext; //全局context
    private static Data.User user; //该变量可能为null 判断是否登录时一定要用 isLogin()
    public static SharedPreferences sharedPreferences; //sp, 名字为spName
    public static RequestQueue queue; //所有请求共用的队列
    public static boolean exit = false; //是否需要退出
    public static boolean approveExit = false;
    public static String QQname = "";
    public static String Weixinname = "";
    public static String Weiboname = "";
    public static boolean isUpdate = false;
    public static boolean isEditing = false;
    public static int check = 0;
    public static boolean needMine = false; //更新我的
    public static int loginType; //第三方登录类型
    public static int CODE_TIME = 61; //验证码的计时
    /**
     * Message 0 only counts while CODE_TIME is below 61, so a caller must first lower it (for
     * example to 60) and then send 0, giving 59, 58 and so on once per second; message 1 puts it
     * back to 61, which stops the repeat at the next tick.
     */
    public static Handler handler = new Handler (new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (CODE_TIME < 61) {
                        CODE_TIME--;
                        handler.sendEmptyMessageDelayed(0, 1000);
                    }
                    break;
                case 1:
                    CODE_TIME = 61;
            }
            return false;
        }
    });
    public static String uid = "";

    @Override
    public void onCreate() {
        super.onCreate();
        //sp
        sharedPreferences = getSharedPreferences(Conf.spName, Context.MODE_PRIVATE);
        appContext = this.getApplicationContext();
        queue = Volley.newRequestQueue(appContext);
        // getExternalCacheDir can return null when external storage is not available; otherwise
        // each start deletes only top-level .jpg files there and leaves subdirectories alone.
        File dir = getExternalCacheDir();
        if (dir != null) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile() && files[i].getName().endsWith(".jpg")) {
                    files[i].delete();
                }
            }
        }
    }

    /**
     * Defaults to true until MainActivity writes false on its first creation.
     */
    public static boolean isIsFirst() {
        return sharedPreferences.getBoolean("isFirst", true);
    }

    public static Data.User getCurrentUser() {
        return user;
    }

    public static void setUser(Data.User user) {
        App.user = user;
        // Clearing the user also resets loginType to -1; setting a non-null user leaves loginType
        // as it was.
        if (user == null) {
            App.loginType = -1;
        }
    }

    public static boolean isLogin(){
        return user != null;
    }
}
