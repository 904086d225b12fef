/*
 * Covers what happens at start beyond the screens: the push notice and the article its tap opens,
 * the article cache written on Wi-Fi and read back offline, an empty saved list, and the action
 * log the stub server keeps. network sets the shadow ConnectivityManager's active network, with
 * null meaning none. logged reads the actiontype of each backend log entry in order, taking the
 * list's lock while doing so.
 */
package com.veltetro.zishubroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.veltetro.zishubroadcast.business.MainActivity;
import com.veltetro.zishubroadcast.business.broadcast.InfoDetailActivity;
import com.veltetro.zishubroadcast.business.login.RegisterActivity;
import com.veltetro.zishubroadcast.business.mine.MineManagement;
import com.veltetro.zishubroadcast.view.welcome.WelcomePage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.stream.Collectors;

public class StartupTest extends AppTest {

    static void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void theStartPushNoticeOpensItsArticle() throws Exception {
        AppRun.open(WelcomePage.class, new Intent(Intent.ACTION_MAIN));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice is posted after the server answers, so the test waits for exactly one
        // notification.
        assertTrue(AppRun.idleUntil(() -> shadowOf(nm).size() == 1));
        Notification notice = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("紫数", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("零售业大数据应用趋势", notice.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        // The intent saved in the notice's PendingIntent opens the detail screen as a tap would.
        Activity detail = AppRun.open(InfoDetailActivity.class, tap);
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(detail).contains("本文介绍零售业大数据应用趋势")
                || AppRun.texts(detail).contains("零售业大数据应用趋势")));

        // The next day's notice, while this one is still posted, carries its own article.
        run.server.backend.push = 2;
        App.sharedPreferences.edit().remove("keyset").commit();
        AppRun.newProcess();
        AppRun.open(WelcomePage.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(AppRun.idleUntil(() -> "2026年金融科技研究报告".equals(shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT))));
        // The new notice's intent carries fid 2, matching the push value set on the backend.
        assertEquals(2L, shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent().getLongExtra("fid", 0));
    }

    @Test
    public void onWifiTheArticlesAreKeptForReadingWithoutNetwork() throws Exception {
        // Auto-download on and first run off, so the welcome screen goes on through the splash.
        App.sharedPreferences.edit().putBoolean("autoDownload", true).putBoolean("isFirst", false).commit();
        network(ConnectivityManager.TYPE_WIFI, true);
        AppRun.open(WelcomePage.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(AppRun.idleUntil(() -> RuntimeEnvironment.getApplication().getSharedPreferences("InfoCache", 0).getAll().size() == 21));
        // Stopping the server before the restart leaves the saved cache as the only source of
        // articles.
        run.stop();

        network(ConnectivityManager.TYPE_WIFI, false);
        AppRun.newProcess();
        MainActivity main = AppRun.open(MainActivity.class, new Intent());
        AppRun.idleUntil(() -> Start.rows(main) > 0);
        String texts = AppRun.texts(main);
        // The newest article heads the list, the next ones follow it.
        assertTrue(texts.indexOf("银行数字化转型案例") < texts.indexOf("跨境电商数据洞察"));
        ListView list = AppRun.views(main.getWindow().getDecorView(), ListView.class).get(0);
        // Position 1 opens the article that heads the list, as the detail check shows.
        list.performItemClick(null, 1, 0);
        Activity detail = AppRun.follow(main);
        AppRun.idleUntil(() -> AppRun.texts(detail).contains("银行数字化转型案例"));
        assertTrue(AppRun.texts(detail).contains("银行数字化转型案例"));
    }

    @Test
    public void withoutNetworkAnEmptySavedListShowsNoRows() {
        // A saved list whose data array is empty, read without network, must give zero rows rather
        // than fail.
        RuntimeEnvironment.getApplication().getSharedPreferences("InfoCache", 0).edit().putString("list", "{\"status\":2,\"data\":[]}").commit();
        network(ConnectivityManager.TYPE_WIFI, false);
        MainActivity main = AppRun.open(MainActivity.class, new Intent());
        assertEquals(0, Start.rows(main));
    }

    @Test
    public void registrationLoginLogoutAndExitAreLogged() throws Exception {
        App.sharedPreferences.edit().putBoolean("isFirst", false).commit();
        ActivityController<WelcomePage> welcome = Robolectric.buildActivity(WelcomePage.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity main = (MainActivity) StartTest.reachMain(welcome.get());
        Thread.sleep(1200); // login logs of earlier tests, which go out 1 s after their login
        // Clearing after the earlier logs have arrived leaves only the entries made from here on.
        run.server.backend.actionLog.clear();
        RegisterActivity register = AppRun.open(RegisterActivity.class, new Intent());
        RegisterTest.code(run, register, "13912345678");
        RegisterTest.type(register, R.id.pwd, "secret1");
        register.findViewById(R.id.commit).performClick();
        assertTrue(logged().toString(), AppRun.idleUntil(() -> logged().contains("1010")));
        // Switches the main screen to the view MineManagement.getInstance returns, where the
        // logout button is.
        main.callback(-2);
        MineManagement.getInstance().getView().findViewById(R.id.manage_out).performClick();
        welcome.pause().stop().destroy();
        assertTrue(AppRun.idleUntil(() -> logged().contains("1180")));
        // Every entry logged after the clear, in order, the last one awaited after the welcome
        // screen is destroyed.
        assertEquals(List.of("1000", "1010", "1190", "1180"), logged());
        // Logout leaves App.uid empty.
        assertEquals(App.uid, "");
    }

    List<String> logged() {
        // Copies under the list's lock, so entries added meanwhile by the server side cannot
        // change the list while it is streamed.
        synchronized (run.server.backend.actionLog) {
            return run.server.backend.actionLog.stream().map(e -> e.get("actiontype")).collect(Collectors.toList());
        }
    }
}
