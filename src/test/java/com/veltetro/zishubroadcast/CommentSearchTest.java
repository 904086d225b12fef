/*
 * Drives the comment, search and ranking screens against the stub server as a reader who logs in
 * through the real login screen before each test, checking what the lists show and which screen
 * each tap opens. Pull-to-refresh lists are read through their inner ListView, whose count
 * includes one header row, so 1 + n means n items. The static helpers list and row are also used
 * by the other test classes, which call row to reach a row whose text is known but whose position
 * is not.
 */
package com.veltetro.zishubroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltetro.zishubroadcast.business.broadcast.InfoDetailActivity;
import com.veltetro.zishubroadcast.business.common.CommentActivity;
import com.veltetro.zishubroadcast.business.common.SearchActivity;
import com.veltetro.zishubroadcast.business.common.SearchResultActivity;
import com.veltetro.zishubroadcast.business.common.TopListActivity;
import com.veltetro.zishubroadcast.business.mine.PersonCenterActivity;
import com.veltetro.zishubroadcast.entity.Conf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CommentSearchTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        LoginTest.login("13800000001", "123456");
    }

    /**
     * Unwraps the pull-to-refresh widget with this id to the ListView that holds the rows and the
     * adapter.
     */
    static ListView list(Activity a, int id) {
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /** The row that has this text, scrolled into view. */
    static View row(ListView list, String text) {
        // Only rows on screen exist as child views, so each pass checks the visible children and,
        // failing that, scrolls to the next position and gives the list 50 ms to lay out; a list
        // of n items is tried at most n times before the AssertionError. The view returned is the
        // current child, which the list may rebind after a scroll or a change, so callers look the
        // row up again rather than keep it.
        for (int p = 0; p < list.getCount(); p++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppRun.texts(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
            list.setSelection(p);
            AppRun.later(50);
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void commentsArePublishedLikedAndLeadToTheirAuthors() throws Exception {
        Intent open = new Intent().putExtra("fid", 1L).putExtra("title", "零售业大数据应用趋势");
        CommentActivity comments = AppRun.open(CommentActivity.class, open);
        // Three comments come back for this article, plus the header row.
        assertTrue(AppRun.idleUntil(() -> list(comments, R.id.comment_list).getCount() == 1 + 3));
        // Nothing is typed yet, so the tap is refused at once with a toast and no wait is needed
        // before the assert.
        comments.findViewById(R.id.comment_commit).performClick();
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        RegisterTest.type(comments, R.id.comment_content, "很有启发");
        comments.findViewById(R.id.comment_commit).performClick();
        // A comment that goes through closes the screen, so finishing marks the post as accepted.
        assertTrue(AppRun.idleUntil(comments::isFinishing));
        assertEquals("发表成功", ShadowToast.getTextOfLatestToast());

        CommentActivity again = AppRun.open(CommentActivity.class, open);
        ListView rows = list(again, R.id.comment_list);
        assertTrue(AppRun.idleUntil(() -> rows.getCount() == 1 + 4));
        assertTrue(AppRun.texts(again).contains("很有启发"));
        row(rows, "很有启发").findViewById(R.id.item_comment_zan).performClick();
        // The row is looked up again inside the condition because a like redraws it; a count of 1
        // shows as a text of its own in the row.
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(row(rows, "很有启发")).contains("\n1\n")));
        row(rows, "期待后续报告").findViewById(R.id.item_comment_user).performClick();
        // Tapping a comment's author opens that person's page with their user id as tId, here 2.
        Intent author = shadowOf(again).getNextStartedActivity();
        assertEquals(PersonCenterActivity.class.getName(), author.getComponent().getClassName());
        assertEquals(2L, author.getLongExtra("tId", 0));
    }

    @Test
    public void searchShowsHotWordsKeepsHistoryAndPagesItsResults() throws Exception {
        SearchActivity search = AppRun.open(SearchActivity.class, new Intent());
        GridView hot = search.findViewById(R.id.hot_search), industries = search.findViewById(R.id.hot_industry);
        assertTrue(AppRun.idleUntil(() -> hot.getCount() == 8 && industries.getCount() == 4));
        assertEquals("大数据", hot.getAdapter().getItem(0));
        RegisterTest.type(search, R.id.search_content, "数据");
        search.findViewById(R.id.search_button).performClick();
        SearchResultActivity result = (SearchResultActivity) AppRun.follow(search);
        assertTrue(AppRun.idleUntil(() -> list(result, R.id.search_result_list).getCount() == 1 + 10));
        String url = Conf.URL;
        Conf.URL = url + "/down"; // a page that fails is asked for again
        ReadingTest.pull(result.findViewById(R.id.search_result_list), false);
        assertTrue(AppRun.idleUntil(() -> !AppRun.texts(result).contains("正在加载…")));
        Conf.URL = url;
        // With the address restored, the same pull loads the page that failed, taking the list
        // from 10 results to 20.
        ReadingTest.pull(result.findViewById(R.id.search_result_list), false);
        assertTrue(AppRun.idleUntil(() -> list(result, R.id.search_result_list).getCount() == 1 + 20));
        list(result, R.id.search_result_list).performItemClick(null, 1, 0);
        assertEquals(InfoDetailActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());

        // Picking the first hot industry runs a search limited to it, so an article of another
        // industry is absent.
        industries.performItemClick(null, 0, 0);
        SearchResultActivity industry = (SearchResultActivity) AppRun.follow(search);
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(industry).contains("跨境电商数据洞察")));
        assertTrue(!AppRun.texts(industry).contains("银行数字化转型案例"));

        // The two searches above, one typed and one picked, are in the history of a new search
        // screen; clearing empties it and hides the clear button.
        SearchActivity back = AppRun.open(SearchActivity.class, new Intent());
        ListView history = back.findViewById(R.id.list);
        assertEquals(2, history.getCount());
        back.findViewById(R.id.clear_history).performClick();
        assertEquals(0, history.getCount());
        assertEquals(View.GONE, back.findViewById(R.id.clear_history).getVisibility());
    }

    @Test
    public void theRankingListsUsersOpensThemAndSharesTheScreen() throws Exception {
        TopListActivity top = AppRun.open(TopListActivity.class, new Intent());
        ListView rows = top.findViewById(R.id.top_list);
        assertTrue(AppRun.idleUntil(() -> rows.getCount() == 7));
        assertTrue(AppRun.texts(top).indexOf("紫数观察") < AppRun.texts(top).indexOf("读者小李"));
        // The second tab changes the order, which the indexOf comparison of two names checks.
        top.findViewById(R.id.check2).performClick();
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(top).indexOf("数据研究院") < AppRun.texts(top).indexOf("张个人")));
        rows.performItemClick(null, 0, 0);
        Intent person = shadowOf(top).getNextStartedActivity();
        assertEquals(PersonCenterActivity.class.getName(), person.getComponent().getClassName());
        // The right-hand title button shares the screen, first through an AlertDialog.
        top.findViewById(R.id.right).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
