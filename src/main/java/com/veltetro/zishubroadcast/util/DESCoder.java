/*
 * Turns strings into Base64 DES ciphertext and back, building a fresh cipher from the fixed key on
 * every call. Any failure is logged and yields an empty string.
 */
package com.veltetro.zishubroadcast.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES for the values that SharedPrefHelper keeps (account, password, auto-login flag).
 */
public class DESCoder {
    private static final String KEY = "zishu_sp_key";

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes("UTF-8"))));
        return cipher;
    }

    public static String ebotongEncrypto(String str) {
        if (str == null) {
            // A null input encrypts to an empty string instead of throwing.
            return "";
        }
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(str.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            Utils.log(e.getMessage());
            return "";
        }
    }

    public static String ebotongDecrypto(String str) {
        try {
            // Null, non-Base64 or badly padded input ends in the catch and returns "", so callers
            // cannot tell it apart from an encrypted empty value.
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(str, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            Utils.log(e.getMessage());
            return "";
        }
    }
}
