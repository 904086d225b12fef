/*
 * Checks password and third-party login, the preferences they save and the automatic login at the
 * next start. The static login helper fills the form and waits until a user is logged in or a
 * toast appears, and thirdLogin taps one provider button and waits for the login screen to close;
 * other test classes call both. AppRun.newProcess sits between logins so each starts as a new app
 * process would, while the saved preferences stay, which the automatic login test relies on.
 */
package com.veltetro.zishubroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.android.volley.TimeoutError;
import com.veltetro.zishubroadcast.business.login.LoginActivity;
import com.veltetro.zishubroadcast.entity.Base;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.SharedPrefHelper;
import com.veltetro.zishubroadcast.view.welcome.WelcomePage;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

public class LoginTest extends AppTest {

    static LoginActivity login(String account, String pwd) {
        LoginActivity login = AppRun.open(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.pwd)).setText(pwd);
        // The reset makes the wait below end on a toast from this attempt, not one left by an
        // earlier call.
        ShadowToast.reset();
        login.findViewById(R.id.commit).performClick();
        // The wait is not asserted, so callers check whether the login worked.
        AppRun.idleUntil(() -> App.isLogin() || ShadowToast.getLatestToast() != null);
        return login;
    }

    @Test
    public void passwordLoginSavesTheAccountEncryptedForAutoLogin() {
        LoginActivity login = login("reader@mail.example", "123456");
        assertTrue(App.isLogin());
        assertEquals("读者小李", App.getCurrentUser().username);
        assertTrue(login.isFinishing());
        // SharedPrefHelper gives back the saved values in readable form, while the raw preference
        // for the password differs from it, so it is stored in another form.
        assertEquals("reader@mail.example", SharedPrefHelper.getString("phone"));
        assertEquals("123456", SharedPrefHelper.getString("pwd"));
        assertEquals("1", SharedPrefHelper.getString("autoLogin"));
        assertNotEquals("123456", App.sharedPreferences.getString("pwd", ""));
    }

    @Test
    public void loginRefusesEmptyFieldsUnknownAccountsAndWrongPasswords() {
        // Empty account, empty password, unknown account and wrong password each end with their
        // own toast.
        login("", "123456");
        assertEquals("请输入正确的手机号码或邮箱", ShadowToast.getTextOfLatestToast());
        login("13800000001", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        login("13900000000", "123456");
        assertEquals("账号不存在", ShadowToast.getTextOfLatestToast());
        login("13800000001", "654321");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(App.isLogin());
    }

    @Test
    public void aRequestThatTimesOutIsTriedOnceMoreThenFails() throws Exception {
        // The request is built but never sent; only its retry policy is tried.
        RequestHelper<Base> request = new RequestHelper<>(Conf.login, new HashMap<>(), Base.class, response -> { }, null);
        // The first timeout is accepted for one more try and the second is rethrown, so a request
        // is sent at most twice.
        request.getRetryPolicy().retry(new TimeoutError());
        assertThrows(TimeoutError.class, () -> request.getRetryPolicy().retry(new TimeoutError()));
    }

    static LoginActivity thirdLogin(int button) {
        LoginActivity login = AppRun.open(LoginActivity.class, new Intent());
        login.findViewById(button).performClick();
        // The login screen closing marks the provider login as done; the wait is not asserted.
        AppRun.idleUntil(login::isFinishing);
        return login;
    }

    @Test
    public void thirdPartyLoginsCreateAnAccountAndFindItAgain() throws Exception {
        thirdLogin(R.id.qq);
        assertTrue(App.isLogin());
        assertEquals(App.getCurrentUser().username, App.QQname);
        long qqUser = App.getCurrentUser().id;
        // In a new process the same provider logs in as the same user, found rather than created
        // again.
        AppRun.newProcess();
        thirdLogin(R.id.qq);
        assertEquals(qqUser, App.getCurrentUser().id);

        AppRun.newProcess();
        thirdLogin(R.id.weixin);
        assertEquals(App.getCurrentUser().username, App.Weixinname);
        // The saved third-party record holds the unionid field returned for the provider account.
        assertTrue(App.sharedPreferences.getString("thirdUser", "").contains("\"unionid\":\"union-"));
        assertNotEquals(qqUser, App.getCurrentUser().id);

        AppRun.newProcess();
        thirdLogin(R.id.weibo);
        assertEquals(App.getCurrentUser().username, App.Weiboname);
    }

    @Test
    public void theNextStartLogsInAgainWithTheSavedAccount() throws Exception {
        login("13800000003", "123456");
        long id = App.getCurrentUser().id;
        // WelcomePage, started as the launcher entry, logs in with the saved account.
        AppRun.newProcess();
        AppRun.open(WelcomePage.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(AppRun.idleUntil(App::isLogin));
        assertEquals(id, App.getCurrentUser().id);

        App.setUser(null); // LoginActivity closes at once for a logged-in user
        thirdLogin(R.id.weibo);
        long weibo = App.getCurrentUser().id;
        // After a third-party login, the next start logs in as that user instead of the password
        // account.
        AppRun.newProcess();
        AppRun.open(WelcomePage.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(AppRun.idleUntil(App::isLogin));
        assertEquals(weibo, App.getCurrentUser().id);
    }
}
