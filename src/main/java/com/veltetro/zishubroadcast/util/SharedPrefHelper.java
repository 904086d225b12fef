/*
 * Saves and reads string preferences through App.sharedPreferences, encoding each value with
 * DESCoder on write and decoding on read; a missing key reads back as an empty string.
 */
package com.veltetro.zishubroadcast.util;

import com.veltetro.zishubroadcast.App;

public class SharedPrefHelper {

    public static void putString(String key, String str){
        String s = DESCoder.ebotongEncrypto(str);
        App.sharedPreferences.edit().putString(key, s).commit();
    }

    public static String getString(String key){
        String s = App.sharedPreferences.getString(key, "");
        if("".equals(s)){
            return "";
        }
        String result = DESCoder.ebotongDecrypto(s);
        return result;
    }
}
