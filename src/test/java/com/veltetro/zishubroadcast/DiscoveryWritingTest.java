/*
 * Exercises the discovery tab and article writing from MainActivity, which setUp opens before each
 * test logs in. The discovery test reads the two lists of the DiscoveryFragment instance, paging,
 * filtering and following through them. The writing tests log in as a media account, reach the
 * editor through the more menu or directly, and then check the result in SimpleListActivity opened
 * with type 3. Conf.URL is pointed at a failing path for part of a test so that the server's
 * replies fail, and set back before the requests that must succeed.
 */
package com.veltetro.zishubroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltetro.zishubroadcast.business.MainActivity;
import com.veltetro.zishubroadcast.business.broadcast.InfoDetailActivity;
import com.veltetro.zishubroadcast.business.common.EditingActivity;
import com.veltetro.zishubroadcast.business.common.MoreDialog;
import com.veltetro.zishubroadcast.business.common.PreviewActivity;
import com.veltetro.zishubroadcast.business.discovery.DiscoveryFragment;
import com.veltetro.zishubroadcast.business.mine.PersonCenterActivity;
import com.veltetro.zishubroadcast.business.mine.SimpleListActivity;
import com.veltetro.zishubroadcast.entity.Conf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DiscoveryWritingTest extends AppTest {
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = AppRun.open(MainActivity.class, new Intent());
    }

    @Test
    public void discoveryShowsSubscribedArticlesAndPeopleToFollow() throws Exception {
        LoginTest.login("13800000001", "123456");
        main.findViewById(R.id.main_check2).performClick();
        // The fragment is reached through its static instance; its view holds both lists and the
        // search box.
        android.view.View discovery = DiscoveryFragment.getInstance().getView();
        PullToRefreshListView articles = discovery.findViewById(R.id.list), people = discovery.findViewById(R.id.list_sub);
        // Reader 1 subscribes to 紫数观察 and 数据研究院, who wrote 15 of the published articles.
        assertTrue(AppRun.idleUntil(() -> articles.getRefreshableView().getCount() == 1 + 10));
        // Pulling with false loads the next page, here the last five of the fifteen.
        ReadingTest.pull(articles, false);
        assertTrue(AppRun.idleUntil(() -> articles.getRefreshableView().getCount() == 1 + 15));
        articles.getRefreshableView().performItemClick(null, 1, 0);
        assertEquals(InfoDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The first word typed filters the list.
        ((EditText) discovery.findViewById(R.id.search_content)).setText("案例");
        // Six of the fifteen articles match the typed word.
        assertTrue(AppRun.idleUntil(() -> articles.getRefreshableView().getCount() == 1 + 6));

        discovery.findViewById(R.id.discovery_check2).performClick();
        ListView rows = people.getRefreshableView();
        // The second sub-tab lists six people to follow.
        assertTrue(AppRun.idleUntil(() -> rows.getCount() == 1 + 6));
        // The same button follows, and on a second tap asks for confirmation before unfollowing.
        CommentSearchTest.row(rows, "营销前沿").findViewById(R.id.item_fans_care).performClick();
        assertTrue(AppRun.idleUntil(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast())));
        CommentSearchTest.row(rows, "营销前沿").findViewById(R.id.item_fans_care).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认取消关注吗", confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(AppRun.idleUntil(() -> "已取消关注".equals(ShadowToast.getTextOfLatestToast())));

        ((EditText) discovery.findViewById(R.id.search_content)).setText("数据");
        // A new word filters the people list to one person, whose page opens with user id 4.
        assertTrue(AppRun.idleUntil(() -> rows.getCount() == 1 + 1));
        rows.performItemClick(null, 1, 0);
        Intent person = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonCenterActivity.class.getName(), person.getComponent().getClassName());
        assertEquals(4L, person.getLongExtra("tId", 0));
    }

    /**
     * Checking the third main tab opens a menu dialog rather than a page; entry is the id of the
     * item to tap in that dialog.
     */
    static void more(MainActivity main, int entry) {
        ((android.widget.CheckBox) main.findViewById(R.id.main_check3)).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
    }

    @Test
    public void aVerifiedMediaWritesPreviewsAndPublishesWithACover() throws Exception {
        LoginTest.login("13800000003", "123456");
        more(main, R.id.more_editing);
        // The editor is not started at once, so the test waits for a queued start before following
        // it.
        assertTrue(AppRun.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        EditingActivity editing = (EditingActivity) AppRun.follow(main);
        RegisterTest.type(editing, R.id.editing_title, "新的数据观察");
        // With only a title, publishing is refused at once for the missing body.
        editing.findViewById(R.id.editing_publish).performClick();
        assertEquals("请输入正文", ShadowToast.getTextOfLatestToast());
        RegisterTest.type(editing, R.id.editing_content, "<p>正文内容</p>");
        ((Spinner) editing.findViewById(R.id.editing_pingdao)).setSelection(2);
        // The cover picked here must still be set after the failed upload below.
        RegisterTest.choosePhoto(editing, editing.findViewById(R.id.choose_img), false);
        // A cover upload that fails keeps the cover for the next try, here and in the preview.
        String url = Conf.URL;
        Conf.URL = url + "/down";
        editing.findViewById(R.id.editing_publish).performClick();
        assertTrue(AppRun.idleUntil(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast())));
        // The condition never holds, so this only lets 300 ms pass for the failed request to
        // finish before the next tap.
        AppRun.idleUntil(() -> false, 300);
        editing.findViewById(R.id.editing_preview).performClick();
        // Preview is started for a result, and the kept cover travels with it as a File extra.
        Intent preview = shadowOf(editing).getNextStartedActivityForResult().intent;
        assertTrue(preview.getSerializableExtra("img") instanceof java.io.File);
        PreviewActivity shown = AppRun.open(PreviewActivity.class, preview);
        assertTrue(AppRun.texts(shown).contains("新的数据观察"));
        // Clearing the editor's failure toast makes the wait below end only on the preview's own
        // failure.
        ShadowToast.reset();
        shown.findViewById(R.id.publish).performClick();
        assertTrue(AppRun.idleUntil(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast())));
        AppRun.idleUntil(() -> false, 300);
        Conf.URL = url;
        // With the address restored, the preview publishes, closes and shows the review notice.
        shown.findViewById(R.id.publish).performClick();
        assertTrue(AppRun.idleUntil(shown::isFinishing));
        assertEquals("提交成功，我们会尽快审核您的文章", ShadowToast.getTextOfLatestToast());
        // Handing RESULT_OK back to the editor closes it too, so a publish from the preview ends
        // both screens.
        shadowOf(editing).receiveResult(preview, Activity.RESULT_OK, new Intent());
        assertTrue(editing.isFinishing());

        SimpleListActivity mine = AppRun.open(SimpleListActivity.class, new Intent().putExtra("type", 3).putExtra("title", "我的文章"));
        ListView rows = ((PullToRefreshListView) mine.findViewById(R.id.list)).getRefreshableView();
        assertTrue(AppRun.idleUntil(() -> rows.getCount() > 1));
        assertTrue(AppRun.texts(mine).contains("新的数据观察"));
    }

    @Test
    public void aDraftIsSavedAndEditedAgainFromMyArticles() throws Exception {
        LoginTest.login("13800000003", "123456");
        // The controller is kept so the finished editor can be taken through pause, stop and
        // destroy before the list is opened.
        org.robolectric.android.controller.ActivityController<EditingActivity> controller =
                org.robolectric.Robolectric.buildActivity(EditingActivity.class, new Intent()).setup();
        EditingActivity editing = controller.get();
        RegisterTest.type(editing, R.id.editing_title, "草稿二");
        RegisterTest.type(editing, R.id.editing_content, "待续");
        ((Spinner) editing.findViewById(R.id.editing_lanmu)).setSelection(1);
        editing.findViewById(R.id.editing_save).performClick();
        assertTrue(AppRun.idleUntil(editing::isFinishing));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        SimpleListActivity mine = AppRun.open(SimpleListActivity.class, new Intent().putExtra("type", 3).putExtra("title", "我的文章"));
        ListView rows = ((PullToRefreshListView) mine.findViewById(R.id.list)).getRefreshableView();
        assertTrue(AppRun.idleUntil(() -> rows.getCount() > 1));
        android.view.View draft = CommentSearchTest.row(rows, "草稿二");
        // The more button reveals the row's actions; after 400 ms the row is looked up again since
        // the list may have redrawn it.
        draft.findViewById(R.id.item_my_article_more).performClick();
        AppRun.later(400);
        CommentSearchTest.row(rows, "草稿二").findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(mine).getNextStartedActivityForResult().intent;
        // The edit intent opens a new editor that fills in the draft's body and column, checked by
        // the two asserts below.
        EditingActivity again = AppRun.open(EditingActivity.class, edit);
        assertTrue(AppRun.idleUntil(() -> "待续".equals(((EditText) again.findViewById(R.id.editing_content)).getText().toString())));
        assertEquals(1, ((Spinner) again.findViewById(R.id.editing_lanmu)).getSelectedItemPosition());
        RegisterTest.type(again, R.id.editing_content, "写完了");
        // Publishing the finished draft closes the editor.
        again.findViewById(R.id.editing_publish).performClick();
        assertTrue(AppRun.idleUntil(again::isFinishing));
    }
}
