/*
 * Plain Robolectric tests without AppTest or the stub server. A value saved through
 * SharedPrefHelper reads back as typed while App.sharedPreferences holds non-empty text that
 * differs from it, and a key never saved reads as an empty string. The Utils phone and email
 * checks accept and reject sample accounts.
 */
package com.veltetro.zishubroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.veltetro.zishubroadcast.util.SharedPrefHelper;
import com.veltetro.zishubroadcast.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void savedCredentialsReadBackButAreNotStoredPlain() {
        SharedPrefHelper.putString("pwd", "secret123");
        assertEquals("secret123", SharedPrefHelper.getString("pwd"));
        String stored = App.sharedPreferences.getString("pwd", "");
        assertFalse(stored.isEmpty());
        assertNotEquals("secret123", stored);
        assertEquals("", SharedPrefHelper.getString("phone"));
    }

    @Test
    public void loginAccountRules() {
        assertTrue(Utils.isMobile("13812345678"));
        // Ten digits are refused, as is an eleven-digit number starting with 2.
        assertFalse(Utils.isMobile("1381234567"));
        assertFalse(Utils.isMobile("23812345678"));
        assertTrue(Utils.isEmail("reader@mail.example.com"));
        assertFalse(Utils.isEmail("reader@"));
        // A phone number is not taken as an email.
        assertFalse(Utils.isEmail("13812345678"));
    }
}
