/*
 * Robolectric tests of the main screen: the bottom tab bar, the "more" dialog, back handling with
 * an exit prompt, and rebuilding the home tab's view. Before each test, setUp opens a new
 * MainActivity. started() pops the next queued activity launch from that activity's shadow, so
 * each assertion in a sequence sees the launch that came after the previous one. The tab fragments
 * are reached through their getInstance() accessors, and the tests use each fragment's hidden flag
 * to tell which tab is showing.
 */
package com.veltetro.zishubroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.veltetro.zishubroadcast.business.MainActivity;
import com.veltetro.zishubroadcast.business.broadcast.HomeFragment;
import com.veltetro.zishubroadcast.business.common.FeedbackActivity;
import com.veltetro.zishubroadcast.business.common.MoreDialog;
import com.veltetro.zishubroadcast.business.common.SettingActivity;
import com.veltetro.zishubroadcast.business.common.TopListActivity;
import com.veltetro.zishubroadcast.business.discovery.DiscoveryFragment;
import com.veltetro.zishubroadcast.business.login.LoginActivity;
import com.veltetro.zishubroadcast.business.mine.MineFragment;
import com.veltetro.zishubroadcast.business.mine.SimpleListActivity;
import com.veltetro.zishubroadcast.business.mine.approve.ApproveActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTest {
    /**
     * Assigned by setUp before every test; each test drives this activity only.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = AppRun.open(MainActivity.class, new Intent());
    }

    /**
     * Consumes the next recorded launch and returns its target class. It returns null when nothing
     * was started or when the intent has no component, as with an implicit intent. The component
     * is checked before classOf is called because classOf would otherwise hit a
     * NullPointerException.
     */
    Class<?> started() {
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? null : classOf(next);
    }

    /**
     * Turns the intent's component class name into a Class so tests can compare it with
     * assertEquals. A ClassNotFoundException becomes an AssertionError, so the test fails rather
     * than declaring a checked exception.
     */
    static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void discoveryAsksForLoginFirstThenShowsTheSubscribedArticles() {
        // When no one is logged in, the discovery tab does not switch: the login toast shows,
        // LoginActivity is launched, the radio group stays on main_check1 and the home fragment
        // stays visible.
        main.findViewById(R.id.main_check2).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class, started());
        assertEquals(R.id.main_check1, ((RadioGroup) main.findViewById(R.id.main_radio)).getCheckedRadioButtonId());
        assertFalse(HomeFragment.getInstance().isHidden());

        // After logging in, the same click switches tabs. The hidden flags are checked only after
        // AppRun.later(400) has run.
        LoginTest.login("13800000001", "123456");
        main.findViewById(R.id.main_check2).performClick();
        AppRun.later(400);
        assertTrue(HomeFragment.getInstance().isHidden());
        assertFalse(DiscoveryFragment.getInstance().isHidden());
        // idleUntil's boolean is asserted, so a timeout fails the test instead of passing
        // silently.
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(main).contains("数据研究院")));
    }

    /**
     * Checking main_check3 shows the MoreDialog; the helper then clicks one entry in it. The wait
     * uses peekNextStartedActivity, which does not consume the launch, so the caller's started()
     * still sees it. The wait's result is ignored, so entries that launch nothing, such as
     * dismiss, still return.
     */
    MoreDialog more(int entry) {
        ((CheckBox) main.findViewById(R.id.main_check3)).setChecked(true);
        MoreDialog dialog = (MoreDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(entry).performClick();
        AppRun.idleUntil(() -> !dialog.isShowing() && shadowOf(main).peekNextStartedActivity() != null);
        return dialog;
    }

    @Test
    public void theMoreMenuOpensEachEntry() {
        // While logged out, more_verify leads to LoginActivity; after login the same entry leads
        // to ApproveActivity, so the entry's target depends on login state.
        more(R.id.more_verify);
        assertEquals(LoginActivity.class, started());
        LoginTest.login("13800000001", "123456");
        more(R.id.more_feedback);
        assertEquals(FeedbackActivity.class, started());
        more(R.id.more_setting);
        assertEquals(SettingActivity.class, started());
        more(R.id.more_subscription);
        assertEquals(SimpleListActivity.class, started());
        more(R.id.more_list);
        assertEquals(TopListActivity.class, started());
        more(R.id.more_verify);
        assertEquals(ApproveActivity.class, started());
        // The editing entry shows the approval-needed toast and launches ApproveActivity instead
        // of an editor.
        more(R.id.more_editing);
        assertEquals("请先通过自媒体认证或者机构媒体认证", ShadowToast.getTextOfLatestToast());
        assertEquals(ApproveActivity.class, started());
        // Dismissing unchecks main_check3 and leaves the tab selection on main_check1.
        more(R.id.dismiss);
        assertFalse(((CheckBox) main.findViewById(R.id.main_check3)).isChecked());
        assertEquals(R.id.main_check1, ((RadioGroup) main.findViewById(R.id.main_radio)).getCheckedRadioButtonId());
    }

    @Test
    public void mineOpensFromTheAvatarAndBackLeavesItThenAsksBeforeExit() {
        LoginTest.login("13800000003", "123456");
        // The home fragment's R.id.left view opens the mine tab.
        HomeFragment.getInstance().getView().findViewById(R.id.left).performClick();
        AppRun.later(400);
        assertFalse(MineFragment.getInstance().isHidden());
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(main).contains("紫数观察")));
        // The first back press only returns from the mine tab to home.
        main.onBackPressed();
        AppRun.later(400);
        assertTrue(MineFragment.getInstance().isHidden());
        assertFalse(HomeFragment.getInstance().isHidden());

        // The second back press, now on home, shows a confirmation MaterialDialog; its positive
        // button finishes the activity.
        main.onBackPressed();
        MaterialDialog exit = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认退出吗？", exit.getContentView().getText().toString());
        exit.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aNewViewOfTheHomeTabHoldsItsFiveChannelsOnce() {
        HomeFragment home = HomeFragment.getInstance();
        // Detach and attach with commitNow tear down and rebuild the home fragment's view
        // synchronously. The count of exactly 5 child fragments shows that the channels are not
        // added again when the view is rebuilt.
        main.getSupportFragmentManager().beginTransaction().detach(home).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(home).commitNow();
        AppRun.later(400);
        assertEquals(5, home.getChildFragmentManager().getFragments().size());
    }

    @Test
    public void theBottomBarOfOtherScreensLeadsBackToTheMainScreen() {
        Activity setting = AppRun.open(SettingActivity.class, new Intent());
        // SettingActivity has the same bottom bar, so a tab click there must route back to
        // MainActivity.
        setting.findViewById(R.id.main_check2).performClick();
        Intent back = shadowOf(setting).getNextStartedActivity();
        assertEquals(MainActivity.class, classOf(back));
        // The flag is tested with a bit mask because other flags may be set on the same intent.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // After the main_check2 click, App.check holds 1.
        assertEquals(1, App.check);
    }
}
