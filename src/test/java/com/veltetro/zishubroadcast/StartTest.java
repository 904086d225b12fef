/*
 * Checks both starts of the welcome screen: the first run waits on the server's three-page guide
 * until the user pages through it, a later run shows the splash and moves on by itself, and a back
 * press on the splash cancels the move. reachMain, shared with StartupTest, passes 2100 ms,
 * follows the started activity and waits for Start.rows to count at least one article.
 */
package com.veltetro.zishubroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.veltetro.zishubroadcast.business.MainActivity;
import com.veltetro.zishubroadcast.view.welcome.WelcomePage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTest {

    static Activity reachMain(WelcomePage welcome) throws Exception {
        AppRun.later(2100);
        Activity main = AppRun.follow(welcome);
        assertTrue(main instanceof MainActivity);
        assertTrue(AppRun.idleUntil(() -> Start.rows(main) > 0));
        return main;
    }

    @Test
    public void firstRunShowsTheServersGuideThenItsArticles() throws Exception {
        WelcomePage welcome = AppRun.open(WelcomePage.class, new Intent(Intent.ACTION_MAIN));
        ViewPager guide = welcome.findViewById(R.id.welcome_pager);
        assertTrue(AppRun.idleUntil(() -> guide.getAdapter() != null));
        assertEquals(3, guide.getAdapter().getCount());
        AppRun.later(3000);
        // Even after 3000 ms, more than the 2100 ms reachMain gives the splash, the guide starts
        // nothing.
        assertNull("the guide waits for the user", AppRun.follow(welcome));
        guide.setCurrentItem(1);
        guide.setCurrentItem(2);
        Activity main = reachMain(welcome);
        assertTrue(AppRun.texts(main).contains("银行数字化转型案例"));
        // Going through the guide clears the first-run flag.
        assertTrue(!App.isIsFirst());
    }

    @Test
    public void backOnTheSplashStartsNothingLater() {
        // Marking the app as already run makes WelcomePage show the splash.
        App.sharedPreferences.edit().putBoolean("isFirst", false).commit();
        ActivityController<WelcomePage> welcome = Robolectric.buildActivity(WelcomePage.class, new Intent(Intent.ACTION_MAIN)).setup();
        welcome.get().onBackPressed();
        // After back and destroy, no activity may be started once the splash delay passes.
        welcome.pause().stop().destroy();
        AppRun.later(2100);
        assertNull(shadowOf(welcome.get()).getNextStartedActivity());
    }

    @Test
    public void laterRunGoesThroughTheSplash() throws Exception {
        App.sharedPreferences.edit().putBoolean("isFirst", false).commit();
        WelcomePage welcome = AppRun.open(WelcomePage.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(AppRun.texts(welcome).contains("跳过"));
        // On the splash the guide pager gets no adapter.
        assertNull(((ViewPager) welcome.findViewById(R.id.welcome_pager)).getAdapter());
        reachMain(welcome);
    }
}
