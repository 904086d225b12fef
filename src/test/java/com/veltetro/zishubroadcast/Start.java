/*
 * Can run outside a test run: main runs the Start test through JUnitCore, prints each failure's
 * trace and exits with 0 on success or 1 otherwise. The test starts AppRun, launches the welcome
 * screen twice with a process restart between, and for each screen prints its texts and the name
 * AppRun.png returns. launch and rows are also used by StartTest and StartupTest. The stub server
 * is stopped in finally even when a launch throws.
 */
package com.veltetro.zishubroadcast;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.veltetro.zishubroadcast.view.welcome.WelcomePage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: the stub server, then the launcher under Robolectric, twice (a first run
 * through the guide, a later one through the splash), each reaching the home tab. It prints
 * the texts of each screen and writes its picture to target/screens/.
 * Run with: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppRun run = new AppRun();
        System.out.println("stub server: " + run.server.url);
        try {
            launch("first run");
            AppRun.newProcess();
            launch("later run");
        } finally {
            run.stop();
        }
    }

    static Activity launch(String name) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WelcomePage welcome = AppRun.open(WelcomePage.class, intent);
        ViewPager guide = (ViewPager) welcome.findViewById(R.id.welcome_pager);
        // The guide is taken only on a first run and only once its adapter arrives from the
        // server; otherwise the screen counts as the splash.
        boolean first = App.isIsFirst() && AppRun.idleUntil(() -> guide.getAdapter() != null);
        show(welcome, name + " - " + (first ? "guide" : "splash"));
        if (first) {
            // Page 0 is already shown, so paging starts at 1 and stops at the last page, e.g.
            // pages 1 and 2 of three.
            for (int page = 1; page < guide.getAdapter().getCount(); page++) {
                guide.setCurrentItem(page);
                AppRun.idleUntil(() -> true);
            }
        }
        // After 2100 ms follow picks up the activity the welcome screen started, expected to be
        // the main screen.
        AppRun.later(2100);
        Activity main = AppRun.follow(welcome);
        AppRun.idleUntil(() -> rows(main) > 0);
        show(main, name + " - main");
        return main;
    }

    /**
     * Largest count of data rows over all ListViews in the window, headers excluded; 0 when there
     * is none, and a list of 5 items with 1 header gives 4.
     */
    static int rows(Activity activity) {
        int rows = 0;
        for (ListView list : AppRun.views(activity.getWindow().getDecorView(), ListView.class)) {
            rows = Math.max(rows, list.getCount() - list.getHeaderViewsCount());
        }
        return rows;
    }

    static void show(Activity activity, String name) throws Exception {
        // Idles the full 2000 ms so loading settles before the picture and texts are taken.
        AppRun.idleUntil(() -> false, 2000);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ", " + AppRun.png(activity, name) + ")");
        System.out.print(AppRun.texts(activity));
    }
}
