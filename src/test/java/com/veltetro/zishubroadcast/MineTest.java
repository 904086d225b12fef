/*
 * Robolectric tests of the signed-in user's mine tab, its account-management page, and another
 * user's personal center. setUp opens MainActivity. mine() and manage() look up the fragment views
 * again on every call instead of holding a reference. clickStarts clicks a view, waits until a
 * launch is recorded, and consumes that launch. Activities reached this way are not started by
 * Robolectric, so the tests open them with AppRun.open and the recorded intent. Later steps run
 * against the data earlier steps changed.
 */
package com.veltetro.zishubroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.veltetro.zishubroadcast.business.MainActivity;
import com.veltetro.zishubroadcast.business.common.EditingActivity;
import com.veltetro.zishubroadcast.business.login.ForgetPwdActivity;
import com.veltetro.zishubroadcast.business.login.LoginActivity;
import com.veltetro.zishubroadcast.business.login.RegisterActivity;
import com.veltetro.zishubroadcast.business.mine.EditableListActivity;
import com.veltetro.zishubroadcast.business.mine.MineFragment;
import com.veltetro.zishubroadcast.business.mine.MineManagement;
import com.veltetro.zishubroadcast.business.mine.PersonCenterActivity;
import com.veltetro.zishubroadcast.business.mine.SimpleListActivity;
import com.veltetro.zishubroadcast.business.mine.approve.ApproveAlertDialog;
import com.veltetro.zishubroadcast.util.SharedPrefHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MineTest extends AppTest {
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = AppRun.open(MainActivity.class, new Intent());
    }

    View mine() {
        return MineFragment.getInstance().getView();
    }

    View manage() {
        return MineManagement.getInstance().getView();
    }

    /**
     * peekNextStartedActivity waits without consuming, and getNextStartedActivity then consumes,
     * so each call waits for a new launch. If nothing starts before the wait ends, the result is
     * null and the caller's getComponent() throws.
     */
    Intent clickStarts(View root, int id) {
        root.findViewById(id).performClick();
        AppRun.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Fetched again for every step because each click opens a new dialog.
     */
    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theMinePageShowsTheProfileAndOpensEachEntry() {
        LoginTest.login("13800000003", "123456");
        // callback(1) is called before the mine page's fields are read.
        main.callback(1);
        // The test waits on the fans count until the profile has loaded; once that value shows,
        // the other fields are asserted directly.
        assertTrue(AppRun.idleUntil(() -> "3".equals(((TextView) mine().findViewById(R.id.mine_fans)).getText().toString())));
        assertEquals("紫数观察", ((TextView) mine().findViewById(R.id.mine_name)).getText().toString());
        assertEquals(R.mipmap.v2, ReadingTest.icon(main, R.id.mine_level));
        assertEquals("1", ((TextView) mine().findViewById(R.id.mine_care)).getText().toString());
        // Each pair is a clickable view id and the "type" extra it must put on the
        // SimpleListActivity intent. The default of -1 tells a missing extra apart from type 0.
        int[][] entries = {{R.id.mine_fans_layout, 0}, {R.id.mine_care_layout, 1}, {R.id.mine_article, 3}, {R.id.mine_msg, 5}, {R.id.mine_subscribe, 6}};
        for (int[] e : entries) {
            Intent list = clickStarts(mine(), e[0]);
            assertEquals(SimpleListActivity.class.getName(), list.getComponent().getClassName());
            assertEquals(e[1], list.getIntExtra("type", -1));
        }
        // Opinions and collections open EditableListActivity instead, with types 1 and 2.
        for (int[] e : new int[][]{{R.id.mine_opinion, 1}, {R.id.mine_collection, 2}}) {
            Intent list = clickStarts(mine(), e[0]);
            assertEquals(EditableListActivity.class.getName(), list.getComponent().getClassName());
            assertEquals(e[1], list.getIntExtra("type", -1));
        }
        assertEquals(EditingActivity.class.getName(), clickStarts(mine(), R.id.right).getComponent().getClassName());
        // The level icon opens an ApproveAlertDialog, while the avatar switches to the
        // MineManagement fragment.
        mine().findViewById(R.id.mine_level).performClick();
        assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ApproveAlertDialog));
        mine().findViewById(R.id.mine_img).performClick();
        AppRun.later(400);
        assertFalse(MineManagement.getInstance().isHidden());
    }

    @Test
    public void accountManagementChangesTheProfileAndLogsOut() throws Exception {
        // Registers a new account in RegisterActivity, so the profile edits below apply to that
        // account and can be checked after logging in again.
        RegisterActivity register = AppRun.open(RegisterActivity.class, new Intent());
        RegisterTest.code(run, register, "13912345678");
        RegisterTest.type(register, R.id.pwd, "secret1");
        register.findViewById(R.id.commit).performClick();
        assertTrue(AppRun.idleUntil(App::isLogin));
        // The condition never becomes true, so this idles for the full 300 limit after
        // callback(-2).
        main.callback(-2);
        AppRun.idleUntil(() -> false, 300);

        manage().findViewById(R.id.manage_name).performClick();
        // Each text edit goes through an input MaterialDialog: set the text, confirm, then wait
        // for the label on the page to update.
        dialog().getInputEditText().setText("新名字");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(AppRun.idleUntil(() -> "新名字".equals(((TextView) manage().findViewById(R.id.manage_name)).getText().toString())));
        manage().findViewById(R.id.manage_signature).performClick();
        dialog().getInputEditText().setText("每天读一点");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(AppRun.idleUntil(() -> "每天读一点".equals(((TextView) manage().findViewById(R.id.manage_signature)).getText().toString())));
        // Choosing female opens a confirmation; gender reads 1 only after the positive button is
        // clicked.
        manage().findViewById(R.id.manage_female).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(AppRun.idleUntil(() -> App.getCurrentUser().gender == 1));
        RegisterTest.choosePhoto(main, manage().findViewById(R.id.manage_img), true);
        // The upload has finished once the user's image URL contains the "/50/" segment.
        assertTrue(AppRun.idleUntil(() -> App.getCurrentUser().userimg != null && App.getCurrentUser().userimg.contains("/50/")));

        // Logging out clears the login and stores "0" for autoLogin. Logging in again with the new
        // password shows that the name, signature and gender were saved, not only shown.
        manage().findViewById(R.id.manage_out).performClick();
        assertFalse(App.isLogin());
        assertEquals("0", SharedPrefHelper.getString("autoLogin"));
        LoginTest.login("13912345678", "secret1");
        assertEquals("新名字", App.getCurrentUser().username);
        assertEquals("每天读一点", App.getCurrentUser().signature);
        assertEquals(1, App.getCurrentUser().gender);
    }

    @Test
    public void phoneAndPlatformsAreBoundAndUnboundAndThePasswordChanged() throws Exception {
        // Logs in through the weixin platform, so its bind label reads "取消" once the management
        // page shows.
        LoginTest.thirdLogin(R.id.weixin);
        main.callback(-2);
        assertTrue(AppRun.idleUntil(() -> "取消".equals(((TextView) manage().findViewById(R.id.weixin_bind)).getText().toString())));
        Intent bind = clickStarts(manage(), R.id.manage_bind_phone);
        RegisterActivity register = AppRun.open(RegisterActivity.class, bind);
        RegisterTest.code(run, register, "13912345670");
        // The password field appears only after the code step succeeds; the password is then set
        // for the newly bound phone.
        assertTrue(AppRun.idleUntil(() -> register.findViewById(R.id.pwd_layout).getVisibility() == View.VISIBLE));
        RegisterTest.type(register, R.id.pwd, "phonepwd");
        register.findViewById(R.id.commit).performClick();
        assertTrue(AppRun.idleUntil(register::isFinishing));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());

        // The first click on qq binds with no dialog; the second click asks for confirmation and
        // unbinds, returning the label to "绑定".
        manage().findViewById(R.id.qq_bind).performClick();
        assertTrue(AppRun.idleUntil(() -> "取消".equals(((TextView) manage().findViewById(R.id.qq_bind)).getText().toString())));
        manage().findViewById(R.id.qq_bind).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(AppRun.idleUntil(() -> "绑定".equals(((TextView) manage().findViewById(R.id.qq_bind)).getText().toString())));

        // The password change waits until manage_bind_phone is visible, then runs
        // ForgetPwdActivity with the phone number bound above.
        assertTrue(AppRun.idleUntil(() -> manage().findViewById(R.id.manage_bind_phone).getVisibility() == View.VISIBLE));
        Intent change = clickStarts(manage(), R.id.manage_chang_pwd);
        ForgetPwdActivity forget = AppRun.open(ForgetPwdActivity.class, change);
        RegisterTest.code(run, forget, "13912345670");
        RegisterTest.type(forget, R.id.pwd, "changed1");
        forget.findViewById(R.id.commit).performClick();
        assertTrue(AppRun.idleUntil(() -> forget.findViewById(R.id.reset_success_layout).getVisibility() == View.VISIBLE));

        // Unbinding the phone leaves phonenumber null or empty, depending on what the update
        // writes.
        manage().findViewById(R.id.manage_bind_phone).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(AppRun.idleUntil(() -> App.getCurrentUser().phonenumber == null || App.getCurrentUser().phonenumber.isEmpty()));
        // Unbinding weixin, the platform this session logged in with, ends the login.
        manage().findViewById(R.id.weixin_bind).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue("unbinding the login platform logs out", AppRun.idleUntil(() -> !App.isLogin()));
    }

    @Test
    public void anotherUsersPageWaitsForItsProfileAndSendsALoggedOutReaderToLogin() {
        // A profile id with no user gives a toast, and tapping the articles entry before any
        // profile has loaded only asks the user to wait.
        PersonCenterActivity missing = AppRun.open(PersonCenterActivity.class, new Intent().putExtra("tId", 999L));
        assertTrue(AppRun.idleUntil(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast())));
        missing.findViewById(R.id.center_article).performClick();
        assertEquals("等待数据加载", ShadowToast.getTextOfLatestToast());
        PersonCenterActivity center = AppRun.open(PersonCenterActivity.class, new Intent().putExtra("tId", 4L));
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(center).contains("数据研究院")));
        // With no one logged in, following shows the login toast and launches LoginActivity.
        center.findViewById(R.id.center_do_care).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherUsersPageFollowsSubscribesAndListsTheirWork() {
        LoginTest.login("13800000002", "123456");
        PersonCenterActivity center = AppRun.open(PersonCenterActivity.class, new Intent().putExtra("tId", 4L));
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(center).contains("数据研究院")));
        center.findViewById(R.id.center_do_care).performClick();
        // Follow and unfollow each swap the button's background resource, so the created-from
        // resource id shows the current state.
        assertTrue(AppRun.idleUntil(() -> shadowOf(center.findViewById(R.id.center_do_care).getBackground()).getCreatedFromResId() == R.mipmap.undo_care));
        center.findViewById(R.id.center_do_care).performClick();
        assertTrue(AppRun.idleUntil(() -> shadowOf(center.findViewById(R.id.center_do_care).getBackground()).getCreatedFromResId() == R.mipmap.do_care));
        center.findViewById(R.id.center_sub).performClick();
        assertTrue(AppRun.idleUntil(() -> shadowOf(center.findViewById(R.id.center_sub).getBackground()).getCreatedFromResId() == R.drawable.shape_grayborder_dark));

        // The articles entry starts SimpleListActivity with type 4; the test opens that intent and
        // waits for one of the user's article titles.
        center.findViewById(R.id.center_article).performClick();
        Intent articles = shadowOf(center).getNextStartedActivity();
        assertEquals(4, articles.getIntExtra("type", 0));
        Activity list = AppRun.open(SimpleListActivity.class, articles);
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(list).contains("银行数字化转型案例")));
        // Opinions open EditableListActivity with targetuid set to the viewed user's id, 4.
        center.findViewById(R.id.center_opinion).performClick();
        Intent opinions = shadowOf(center).getNextStartedActivity();
        assertEquals(EditableListActivity.class.getName(), opinions.getComponent().getClassName());
        assertEquals(4L, opinions.getLongExtra("targetuid", 0));
    }
}
