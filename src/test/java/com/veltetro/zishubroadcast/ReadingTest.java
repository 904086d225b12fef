/*
 * Robolectric tests of reading: paging, refreshing and banners in the home channels, plus the
 * article and activity detail pages. shownList, rows and pull find the home list, count its data
 * rows and drag it to load. icon reads which resource an ImageView's drawable came from, and
 * MineTest uses it too. One test changes Conf's static fields and sets them back.
 */
package com.veltetro.zishubroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltetro.zishubroadcast.business.MainActivity;
import com.veltetro.zishubroadcast.business.broadcast.ActivitiesDetailActivity;
import com.veltetro.zishubroadcast.business.broadcast.BannerFragment;
import com.veltetro.zishubroadcast.business.broadcast.HomeFragment;
import com.veltetro.zishubroadcast.business.broadcast.InfoDetailActivity;
import com.veltetro.zishubroadcast.business.common.CommentActivity;
import com.veltetro.zishubroadcast.business.login.LoginActivity;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReadingTest extends AppTest {

    /** The list of the home tab that is shown. */
    static PullToRefreshListView shownList(Activity main) {
        // Takes the first PullToRefreshListView under the home fragment's view, which the tests
        // treat as the channel on screen.
        return AppRun.views(HomeFragment.getInstance().getView(), PullToRefreshListView.class).get(0);
    }

    static int rows(PullToRefreshListView list) {
        ListView lv = list.getRefreshableView();
        // Counts data rows only. For example, with 10 items, 1 header and 1 footer, getCount is 12
        // and the result is 10.
        return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** Drags the list down at its top, or up at its end, as a finger would, until it starts loading. */
    static void pull(PullToRefreshListView list, boolean down) {
        ListView lv = list.getRefreshableView();
        // Makes at most 5 attempts and stops once the list shows its loading label.
        for (int attempt = 0; attempt < 5 && !AppRun.texts(list).contains("正在加载…"); attempt++) {
            // Moves to the first or last row first, so the drag starts at the edge where a pull
            // can begin.
            lv.setSelection(down ? 0 : lv.getCount() - 1);
            AppRun.later(200);
            long t = SystemClock.uptimeMillis();
            // The gesture starts at the list's vertical middle and moves 200 pixels down for a
            // refresh or up for loading more.
            float x = list.getWidth() / 2f, from = list.getHeight() / 2f, to = from + (down ? 200 : -200);
            for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, from}, {MotionEvent.ACTION_MOVE, (from + to) / 2},
                    {MotionEvent.ACTION_MOVE, to}, {MotionEvent.ACTION_UP, to}}) {
                // The events are down, two moves and up, each timed 50 ms after the one before.
                list.dispatchTouchEvent(MotionEvent.obtain(t, t += 50, (int) e[0], x, e[1], 0));
            }
        }
    }

    static int icon(Activity a, int id) {
        // Reads, through the Robolectric shadow, the resource id the ImageView's drawable was
        // created from.
        return shadowOf(((android.widget.ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static boolean likedAndCollected(Activity detail) {
        // Both icons must be in their pressed _p variants.
        return icon(detail, R.id.detail_ding_icon) == R.mipmap.detail_zan_p
                && icon(detail, R.id.detail_collection_icon) == R.mipmap.detail_collection_p;
    }

    @Test
    public void theHomeChannelsPageRefreshTurnTheirBannersAndOpenTheirItems() throws Exception {
        MainActivity main = AppRun.open(MainActivity.class, new Intent());
        // A page holds 10 rows. Loading at the end makes 20, a pull at the top refreshes back to
        // 10, and the refresh button resets to 10 too.
        assertTrue(AppRun.idleUntil(() -> rows(shownList(main)) == 10));
        PullToRefreshListView all = shownList(main);
        pull(all, false);
        assertTrue(AppRun.idleUntil(() -> rows(all) == 20));
        pull(all, true);
        assertTrue(AppRun.idleUntil(() -> rows(all) == 10));
        pull(all, false);
        assertTrue(AppRun.idleUntil(() -> rows(all) == 20));
        HomeFragment.getInstance().getView().findViewById(R.id.refresh).performClick();
        assertTrue(AppRun.idleUntil(() -> rows(all) == 10));

        // The list is scrolled to the top so the banner pager is laid out. It has 3 pages, and the
        // current page has changed after 4100 ms, which shows the pager scrolls by itself.
        all.getRefreshableView().setSelection(0);
        AppRun.later(100);
        AutoScrollViewPager banners = AppRun.views(all, AutoScrollViewPager.class).get(0);
        assertEquals(3, banners.getAdapter().getCount());
        int page = banners.getCurrentItem();
        AppRun.later(4100);
        assertNotEquals(page, banners.getCurrentItem());
        AppRun.views(banners, android.widget.ImageView.class).get(0).performClick();
        Intent banner = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoDetailActivity.class.getName(), banner.getComponent().getClassName());

        // Position 2 opens an article, which AppRun.follow opens from the recorded launch.
        all.getRefreshableView().performItemClick(null, 2, 0);
        Activity article = AppRun.follow(main);
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(article).contains("银行数字化转型案例")));

        // Switching to the second channel must replace the first channel's rows, not add to them;
        // the fifth channel lists activities, and its rows open ActivitiesDetailActivity.
        HomeFragment.getInstance().getView().findViewById(R.id.home_check2).performClick();
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(main).contains("2026年金融科技研究报告") && !AppRun.texts(main).contains("银行数字化转型案例")));
        HomeFragment.getInstance().getView().findViewById(R.id.home_check5).performClick();
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(main).contains("成都世纪城")));
        shownList(main).getRefreshableView().performItemClick(null, 2, 0);
        assertEquals(ActivitiesDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutBannersRowsOpenTheirOwnItemsAndAFailedPageIsAskedForAgain() throws Exception {
        // The static Conf values are saved so they can be set back after the test; getBanner is
        // restored in finally even if an assertion fails.
        String banners = Conf.getBanner, url = Conf.URL;
        Conf.getBanner = "/zishu_nobanner";
        try {
            MainActivity main = AppRun.open(MainActivity.class, new Intent());
            assertTrue(AppRun.idleUntil(() -> rows(shownList(main)) == 10));
            PullToRefreshListView all = shownList(main);
            // With no banners, position 1 already opens an item, the one with fid 19.
            all.getRefreshableView().performItemClick(null, 1, 0);
            assertEquals(19L, shadowOf(main).getNextStartedActivity().getLongExtra("fid", 0));
            // Pointing the URL at "/down" makes the next page fail. After the loading label goes
            // away, the URL is restored and a second pull reaches 20 rows, so the failed page is
            // requested again.
            Conf.URL = url + "/down";
            pull(all, false);
            assertTrue(AppRun.idleUntil(() -> !AppRun.texts(all).contains("正在加载…")));
            Conf.URL = url;
            pull(all, false);
            assertTrue(AppRun.idleUntil(() -> rows(all) == 20));
        } finally {
            Conf.getBanner = banners;
        }
    }

    @Test
    public void aBannerUpdatedBeforeItsViewShowsTheNewOne() {
        MainActivity main = AppRun.open(MainActivity.class, new Intent());
        // updateData runs before the fragment has a view; after commitNow the view must show the
        // updated title, not the one from newInstance.
        BannerFragment banner = BannerFragment.newInstance("{\"title\":\"旧的\",\"fid\":1}");
        banner.updateData(new Gson().fromJson("{\"title\":\"新的\",\"fid\":2}", Data.Banner.class));
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, banner).commitNow();
        assertEquals("新的", ((TextView) banner.getView().findViewById(R.id.item_first_title)).getText().toString());
    }

    @Test
    public void anArticleShowsItsBodyLikesCollectsCommentsRecommendationsAndShares() throws Exception {
        // Stored content_size 4 must set the web view text size to LARGEST.
        App.sharedPreferences.edit().putInt("content_size", 4).commit();
        Intent open = new Intent().putExtra("fid", 1L).putExtra("img", run.server.url + "/img/article1.png");
        InfoDetailActivity detail = AppRun.open(InfoDetailActivity.class, open);
        // The page has loaded once both lists are filled: 5 recommendations and 2 hot comments.
        assertTrue(AppRun.idleUntil(() -> ((ListView) detail.findViewById(R.id.recommend_list)).getCount() == 5
                && ((ListView) detail.findViewById(R.id.hot_comment_list)).getCount() == 2));
        WebView web = detail.findViewById(R.id.detail_web);
        assertEquals(WebSettings.TextSize.LARGEST, web.getSettings().getTextSize());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("file://"));
        assertEquals(2, ((ListView) detail.findViewById(R.id.hot_comment_list)).getCount());

        // When no one is logged in, liking starts LoginActivity for a result. The test logs in
        // separately and then returns RESULT_CANCELED, so the page must pick up the new login even
        // though the result was a cancel.
        detail.findViewById(R.id.detail_ding).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        Intent login = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginTest.login("13800000001", "123456");
        shadowOf(detail).receiveResult(login, Activity.RESULT_CANCELED, null);
        AppRun.idleUntil(() -> false, 1000); // the like and collection checks of the login answer first
        // The texts are read before clicking: the like count shows as "1" on its own line before
        // the click and as "2" after it.
        String likes = AppRun.texts(detail);
        detail.findViewById(R.id.detail_ding).performClick();
        detail.findViewById(R.id.detail_collection).performClick();
        assertTrue(AppRun.idleUntil(() -> likedAndCollected(detail)));
        assertTrue(likes.contains("\n1\n") && AppRun.texts(detail).contains("\n2\n"));

        // More comments opens CommentActivity with the same fid as the article.
        detail.findViewById(R.id.detail_more_comment).performClick();
        Intent comments = shadowOf(detail).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(1L, comments.getLongExtra("fid", 0));

        // The share dialog lists 6 targets.
        detail.findViewById(R.id.detail_share).performClick();
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(6, share.getListView().getCount());
    }

    @Test
    public void anActivityShowsItsDaysLeftHotCommentsRecommendationsAndShares() throws Exception {
        LoginTest.login("13800000001", "123456");
        ActivitiesDetailActivity detail = AppRun.open(ActivitiesDetailActivity.class, new Intent().putExtra("aid", 101L));
        assertTrue(AppRun.idleUntil(() -> ((ListView) detail.findViewById(R.id.recommend_list)).getCount() == 5
                && ((ListView) detail.findViewById(R.id.hot_comment_list)).getCount() == 2));
        String texts = AppRun.texts(detail);
        assertTrue(texts.contains("北京国际会议中心") && texts.contains("免费") && texts.contains("100人"));
        // (?s) lets the dot match across lines, so the whole text is replaced by the number after
        // "距开始还剩："; for example "距开始还剩：12天" gives 12. If the label is missing, the whole text is
        // left and parseInt throws.
        int days = Integer.parseInt(texts.replaceAll("(?s).*距开始还剩：(-?\\d+)天.*", "$1"));
        assertTrue(days > 0);
        assertEquals(2, ((ListView) detail.findViewById(R.id.hot_comment_list)).getCount());
        // With hot comments present, the no-comment view is gone.
        assertEquals(View.GONE, detail.findViewById(R.id.no_comment).getVisibility());

        // The user was logged in before the page opened, so liking and collecting work without
        // going to LoginActivity.
        detail.findViewById(R.id.detail_ding).performClick();
        detail.findViewById(R.id.detail_collection).performClick();
        assertTrue(AppRun.idleUntil(() -> likedAndCollected(detail)));
        detail.findViewById(R.id.detail_share).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
