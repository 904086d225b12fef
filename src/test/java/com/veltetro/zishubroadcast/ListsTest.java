/*
 * Runs the account lists of SimpleListActivity and EditableListActivity, chosen by the type extra,
 * against the stub server: people, own articles, messages, subscriptions, points and collections.
 * The helper list opens a screen and waits until it has rows or shows its empty view, rows reaches
 * its inner ListView, and confirm accepts the confirmation dialog. Several tests tap delete on two
 * rows one after the other without waiting, then check that exactly those rows go, on screen and
 * when the list is loaded again. Counts include a header row, so 1 + n means n items and a count
 * of 1 means an empty list.
 */
package com.veltetro.zishubroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltetro.zishubroadcast.business.broadcast.ActivitiesDetailActivity;
import com.veltetro.zishubroadcast.business.broadcast.InfoDetailActivity;
import com.veltetro.zishubroadcast.business.mine.EditableListActivity;
import com.veltetro.zishubroadcast.business.mine.SimpleListActivity;
import com.veltetro.zishubroadcast.entity.Data;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ListsTest extends AppTest {

    /**
     * The title is put only when given; without it the screen sets its own, as the subscription
     * test checks.
     */
    static Activity list(Class<? extends Activity> type, int listType, String title) {
        Intent open = new Intent().putExtra("type", listType);
        if (title != null) {
            open.putExtra("title", title);
        }
        Activity a = AppRun.open(type, open);
        // The wait ends on either outcome and is not asserted, so callers check the count
        // themselves.
        AppRun.idleUntil(() -> rows(a).getCount() > 1 || a.findViewById(R.id.no_result).getVisibility() == View.VISIBLE);
        return a;
    }

    static ListView rows(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.list)).getRefreshableView();
    }

    static void confirm() {
        MineTest.dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void fansFollowsAndPeopleNotFollowedYet() {
        LoginTest.login("13800000003", "123456");
        Activity fans = list(SimpleListActivity.class, 0, "我的粉丝");
        assertEquals(1 + 3, rows(fans).getCount());
        // A fan is followed back from the fans list.
        CommentSearchTest.row(rows(fans), "读者小李").findViewById(R.id.item_fans_care).performClick();
        assertTrue(AppRun.idleUntil(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast())));

        Activity follows = list(SimpleListActivity.class, 1, "我的关注");
        assertEquals(1 + 2, rows(follows).getCount());
        // The search box filters the follows list to a single match.
        RegisterTest.type(follows, R.id.search_content, "读者");
        assertTrue(AppRun.idleUntil(() -> rows(follows).getCount() == 1 + 1));

        // Type 8 lists users; the first row opens the page of user 2.
        Activity others = list(SimpleListActivity.class, 8, "所有用户");
        assertEquals(1 + 4, rows(others).getCount());
        rows(others).performItemClick(null, 1, 0);
        assertEquals(2L, shadowOf(others).getNextStartedActivity().getLongExtra("tId", 0));
    }

    /**
     * The more button shows the row's actions; after 400 ms the row is looked up again because the
     * list may have rebound the old view. Resetting the toast at the end keeps the next call's
     * wait from ending on this call's success toast.
     */
    static void articleAction(Activity mine, String title, int action) {
        CommentSearchTest.row(rows(mine), title).findViewById(R.id.item_my_article_more).performClick();
        AppRun.later(400);
        CommentSearchTest.row(rows(mine), title).findViewById(action).performClick();
        confirm();
        AppRun.idleUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    @Test
    public void myArticlesArePublishedCancelledTakenDownAndDeleted() {
        LoginTest.login("13800000003", "123456");
        Activity mine = list(SimpleListActivity.class, 3, "我的文章");
        articleAction(mine, "草稿：数据新闻写作心得", R.id.publish);
        articleAction(mine, "审核中：营销数据指标解读", R.id.cancel);
        articleAction(mine, "未通过：未经核实的数据报道", R.id.delete);

        // Only visible rows are in the view tree, so the loop scrolls to each position of the
        // reloaded list and gathers the texts shown.
        Activity again = list(SimpleListActivity.class, 3, "我的文章");
        String texts = "";
        for (int p = 1; p < rows(again).getCount(); p++) {
            rows(again).setSelection(p);
            AppRun.later(50);
            texts += AppRun.texts(again);
        }
        assertFalse(texts.contains("未通过：未经核实的数据报道"));
        CommentSearchTest.row(rows(again), "草稿：数据新闻写作心得").findViewById(R.id.item_my_article_more).performClick();
        AppRun.later(400);
        // The published draft now offers cancel and the cancelled article offers publish, so each
        // action moved its article into the other state.
        assertEquals(View.VISIBLE, CommentSearchTest.row(rows(again), "草稿：数据新闻写作心得").findViewById(R.id.cancel).getVisibility());
        CommentSearchTest.row(rows(again), "审核中：营销数据指标解读").findViewById(R.id.item_my_article_more).performClick();
        AppRun.later(400);
        assertEquals(View.VISIBLE, CommentSearchTest.row(rows(again), "审核中：营销数据指标解读").findViewById(R.id.publish).getVisibility());
        // A taken-down article no longer opens; tapping it only shows a toast.
        articleAction(again, "营销自动化工具盘点", R.id.down);
        View downed = CommentSearchTest.row(rows(again), "营销自动化工具盘点");
        rows(again).performItemClick(downed, rows(again).getPositionForView(downed), 0);
        assertEquals("文章已下架", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twoArticlesDeletedBeforeTheFirstReplyAreTheOnesThatGo() {
        LoginTest.login("13800000003", "123456");
        Activity mine = list(SimpleListActivity.class, 3, "我的文章");
        View draft = CommentSearchTest.row(rows(mine), "草稿：数据新闻写作心得");
        View refused = CommentSearchTest.row(rows(mine), "未通过：未经核实的数据报道");
        int count = rows(mine).getCount();
        // Both rows were found by title beforehand, and both deletes are confirmed back to back,
        // so the second is sent before the first reply arrives.
        for (View row : new View[]{refused, draft}) {
            row.findViewById(R.id.item_my_article_more).performClick();
            row.findViewById(R.id.delete).performClick();
            confirm();
        }
        assertTrue(AppRun.idleUntil(() -> rows(mine).getCount() == count - 2));
        Activity again = list(SimpleListActivity.class, 3, "我的文章");
        // Each remaining position holds the same article id in the reloaded list as on the old
        // screen, so the rows removed on screen are the ones the server removed.
        for (int p = 1; p < rows(mine).getCount(); p++) {
            assertEquals(((Data.Article) rows(again).getItemAtPosition(p)).id, ((Data.Article) rows(mine).getItemAtPosition(p)).id);
        }
    }

    @Test
    public void messagesAreDeletedOneByOneOrAll() throws Exception {
        LoginTest.login("13800000006", "123456");
        Activity center = AppRun.open(com.veltetro.zishubroadcast.business.mine.PersonCenterActivity.class, new Intent().putExtra("tId", 3L));
        AppRun.idleUntil(() -> AppRun.texts(center).contains("紫数观察"));
        for (int follow = 0; follow < 3; follow++) { // follow, unfollow, follow again: two messages
            center.findViewById(R.id.center_do_care).performClick();
            // The condition never holds, so each tap gets a fixed 500 ms for its request.
            AppRun.idleUntil(() -> false, 500);
        }
        // After a new process the account that was followed logs in to read its messages.
        AppRun.newProcess();
        LoginTest.login("13800000003", "123456");
        Activity messages = list(SimpleListActivity.class, 5, "我的消息");
        assertEquals(1 + 2, rows(messages).getCount());
        assertTrue(AppRun.texts(messages).contains("王审核 关注了您"));
        // Both go before the first reply arrives.
        View first = rows(messages).getChildAt(1), second = rows(messages).getChildAt(2);
        for (View row : new View[]{first, second}) {
            row.findViewById(R.id.item_my_message_delete).performClick();
            confirm();
        }
        // A count of 1 is the header alone, so both messages went.
        assertTrue(AppRun.idleUntil(() -> rows(messages).getCount() == 1));
    }

    @Test
    public void subscriptionsAreAddedRemovedAndSearched() {
        LoginTest.login("13800000002", "123456");
        Activity mine = list(SimpleListActivity.class, 6, "我的订阅");
        assertEquals(1 + 1, rows(mine).getCount());
        // No title is passed, so the screen's own title is checked.
        Activity all = list(SimpleListActivity.class, 7, null);
        assertEquals("添加订阅", ((TextView) all.findViewById(R.id.title)).getText().toString());
        assertEquals(1 + 3, rows(all).getCount());
        CommentSearchTest.row(rows(all), "紫数观察").findViewById(R.id.item_my_subscription_cancle).performClick();
        assertTrue(AppRun.idleUntil(() -> "订阅成功".equals(ShadowToast.getTextOfLatestToast())));
        RegisterTest.type(all, R.id.search_content, "营销");
        assertTrue(AppRun.idleUntil(() -> rows(all).getCount() == 1 + 1));
        // On an item already subscribed the same button cancels the subscription.
        CommentSearchTest.row(rows(all), "营销前沿").findViewById(R.id.item_my_subscription_cancle).performClick();
        assertTrue(AppRun.idleUntil(() -> "取消订阅".equals(ShadowToast.getTextOfLatestToast())));
        Activity after = list(SimpleListActivity.class, 6, "我的订阅");
        assertTrue(AppRun.texts(after).contains("紫数观察") && !AppRun.texts(after).contains("营销前沿"));
    }

    @Test
    public void selectAllThenUntickingOneDeletesTheOthersOnly() throws Exception {
        LoginTest.login("13800000001", "123456");
        Activity points = list(EditableListActivity.class, 1, "我的观点");
        assertEquals(1 + 3, rows(points).getCount());
        // The right-hand button turns on the selection mode with the check-all and delete
        // controls.
        points.findViewById(R.id.right).performClick();
        // The asserts below need all three rows ticked after these two clicks: with one unticked,
        // delete leaves 1 + 1 rows.
        points.findViewById(R.id.check_all).performClick();
        points.findViewById(R.id.check_all).performClick();
        // 200 ms lets the list redraw its ticks before one row is found and unticked.
        AppRun.later(200);
        ((CheckBox) CommentSearchTest.row(rows(points), "数据很有说服力").findViewById(R.id.item_my_point_check)).setChecked(false);
        points.findViewById(R.id.delete).performClick();
        confirm();
        assertTrue(AppRun.idleUntil(() -> rows(points).getCount() == 1 + 1));
        assertTrue(AppRun.texts(points).contains("数据很有说服力"));
        // Check-all now ticks the last row, and deleting it empties the list.
        points.findViewById(R.id.check_all).performClick();
        points.findViewById(R.id.delete).performClick();
        confirm();
        assertTrue(AppRun.idleUntil(() -> rows(points).getCount() == 1));
    }

    @Test
    public void collectionsOpenAndAreRemovedAndOthersCommentsAreLiked() throws Exception {
        LoginTest.login("13800000001", "123456");
        Activity article = AppRun.open(InfoDetailActivity.class, new Intent().putExtra("fid", 2L));
        Activity another = AppRun.open(InfoDetailActivity.class, new Intent().putExtra("fid", 3L));
        Activity activity = AppRun.open(ActivitiesDetailActivity.class, new Intent().putExtra("aid", 101L));
        // The condition never holds, so the three detail screens get a fixed second to load before
        // their collect buttons are used.
        AppRun.idleUntil(() -> false, 1000);
        for (Activity detail : new Activity[]{article, another, activity}) { // newest first in the list
            detail.findViewById(R.id.detail_collection).performClick();
            // Each collect is waited on through its icon, so the three are saved in this order.
            AppRun.idleUntil(() -> ReadingTest.icon(detail, R.id.detail_collection_icon) == R.mipmap.detail_collection_p);
        }
        Activity collections = list(EditableListActivity.class, 2, "我的收藏");
        assertEquals(1 + 3, rows(collections).getCount());
        // The activity was collected last, so it is first and opens the activity detail page.
        rows(collections).performItemClick(null, 1, 0);
        assertEquals(ActivitiesDetailActivity.class.getName(), shadowOf(collections).getNextStartedActivity().getComponent().getClassName());
        // Two rows go before the first reply arrives; the third stays.
        long third = ((Data.MyCollection) rows(collections).getItemAtPosition(3)).ftid;
        View first = rows(collections).getChildAt(1), second = rows(collections).getChildAt(2);
        for (View row : new View[]{first, second}) {
            row.findViewById(R.id.item_collection_delete).performClick();
            confirm();
        }
        assertTrue(AppRun.idleUntil(() -> rows(collections).getCount() == 1 + 1));
        // The row left is the former third, matched by ftid.
        assertEquals(third, ((Data.MyCollection) rows(collections).getItemAtPosition(1)).ftid);
        // In selection mode, check-all and delete2 remove every collection still listed.
        collections.findViewById(R.id.right).performClick();
        collections.findViewById(R.id.check_all).performClick();
        collections.findViewById(R.id.delete2).performClick();
        confirm();
        assertTrue(AppRun.idleUntil(() -> rows(collections).getCount() == 1));

        // Type 3 with targetuid lists another user's points, which this reader can like.
        Intent theirs = new Intent().putExtra("type", 3).putExtra("targetuid", 2L).putExtra("title", "张个人的观点");
        Activity others = AppRun.open(EditableListActivity.class, theirs);
        assertTrue(AppRun.idleUntil(() -> rows(others).getCount() == 1 + 2));
        CommentSearchTest.row(rows(others), "期待后续报告").findViewById(R.id.item_my_point_zan_icon).performClick();
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(CommentSearchTest.row(rows(others), "期待后续报告")).contains("\n1\n")));
    }
}
