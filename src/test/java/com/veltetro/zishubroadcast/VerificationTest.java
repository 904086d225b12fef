/*
 * Walks the verification screens against the stub server: the choice screen's help dialog and the
 * form each button starts for a result, each form's field checks and its success dialog, and the
 * status shown for accounts the server knows in different review states. commit clears the last
 * toast, clicks the form's commit and waits for either a toast or a CommitSuccessDialog, so every
 * check reads a fresh answer. photo answers the picker the form starts with a saved file Uri. Each
 * form logs in a different account after a process restart.
 */
package com.veltetro.zishubroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.veltetro.zishubroadcast.business.MainActivity;
import com.veltetro.zishubroadcast.business.mine.MineManagement;
import com.veltetro.zishubroadcast.business.mine.approve.ApproveActivity;
import com.veltetro.zishubroadcast.business.mine.approve.ApproveAlertDialog;
import com.veltetro.zishubroadcast.business.mine.approve.ApproveHelpDialog;
import com.veltetro.zishubroadcast.business.mine.approve.CommitSuccessDialog;
import com.veltetro.zishubroadcast.business.mine.approve.OrgApproveActivity;
import com.veltetro.zishubroadcast.business.mine.approve.PersonApproveActivity;
import com.veltetro.zishubroadcast.business.mine.approve.SelfMediaApproveActivity;
import com.veltetro.zishubroadcast.util.FileUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class VerificationTest extends AppTest {

    @Test
    public void theChoiceShowsTheServersHelpAndOpensEachForm() {
        LoginTest.login("13800000001", "123456");
        ApproveActivity approve = AppRun.open(ApproveActivity.class, new Intent());
        // Idles the whole 1000 ms so the help text from the server is loaded before the info
        // button is clicked.
        AppRun.idleUntil(() -> false, 1000);
        approve.findViewById(R.id.info).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof ApproveHelpDialog);
        assertTrue(((TextView) help.findViewById(R.id.tv2)).getText().toString().contains("自媒体认证"));
        Class<?>[] forms = {PersonApproveActivity.class, SelfMediaApproveActivity.class, OrgApproveActivity.class};
        int[] buttons = {R.id.person, R.id.self, R.id.org};
        for (int i = 0; i < 3; i++) {
            approve.findViewById(buttons[i]).performClick();
            // Each button starts its form for a result, so the intent is taken from the
            // result-started queue.
            assertEquals(forms[i].getName(), shadowOf(approve).getNextStartedActivityForResult().intent.getComponent().getClassName());
        }
    }

    static void commit(Activity form) {
        // Without the reset, an older toast would end the wait at once and be read as this
        // commit's answer.
        ShadowToast.reset();
        form.findViewById(R.id.approve_commit).performClick();
        AppRun.idleUntil(() -> ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog() instanceof CommitSuccessDialog);
    }

    static void photo(Activity form) throws Exception {
        form.findViewById(R.id.approve_choose_img).performClick();
        // The form starts the picker; its result gets the saved file's Uri as data.
        Intent pick = shadowOf(form).getNextStartedActivity();
        File paper = new File(form.getCacheDir(), "paper.jpg");
        Bitmap bitmap = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffe74c3c);
        FileUtil.saveBitmap(paper, bitmap);
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(paper)));
    }

    @Test
    public void theFormsRefuseMissingFieldsAndBadPhonesThenSendWithThePhoto() throws Exception {
        LoginTest.login("13800000001", "123456");
        PersonApproveActivity person = AppRun.open(PersonApproveActivity.class, new Intent());
        // With every field empty, the name is the first one refused.
        commit(person);
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        RegisterTest.type(person, R.id.approve_name, "李读者");
        RegisterTest.type(person, R.id.approve_papernum, "110101199001011234");
        commit(person);
        assertEquals("请选择证件照", ShadowToast.getTextOfLatestToast());
        // With the photo given, the next field checked is the phone, and "12345" is refused.
        photo(person);
        RegisterTest.type(person, R.id.approve_phone, "12345");
        commit(person);
        assertEquals("请输入正确手机号码", ShadowToast.getTextOfLatestToast());
        RegisterTest.type(person, R.id.approve_phone, "13800000001");
        RegisterTest.type(person, R.id.approve_desc, "数据新闻爱好者");
        commit(person);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(done instanceof CommitSuccessDialog);
        assertEquals("您的个人认证已提交", ((TextView) done.findViewById(R.id.hint_word)).getText().toString());
        done.findViewById(R.id.close).performClick();
        assertTrue(person.isFinishing());
        // Closing the success dialog finishes the form and sets App.approveExit.
        assertTrue(App.approveExit);

        AppRun.newProcess();
        LoginTest.login("13800000006", "123456");
        SelfMediaApproveActivity self = AppRun.open(SelfMediaApproveActivity.class, new Intent());
        // Each single-id array gives one field, all filled with the same text.
        for (int[] f : new int[][]{{R.id.approve_name}, {R.id.approve_medianame}, {R.id.approve_papernum}, {R.id.approve_desc}}) {
            RegisterTest.type(self, f[0], "王审核的号");
        }
        RegisterTest.type(self, R.id.approve_phone, "13800000006");
        photo(self);
        commit(self);
        assertEquals("您的自媒体认证已提交", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.hint_word)).getText().toString());

        AppRun.newProcess();
        LoginTest.login("13800000002", "123456");
        OrgApproveActivity org = AppRun.open(OrgApproveActivity.class, new Intent());
        for (int id : new int[]{R.id.approve_name, R.id.approve_medianame, R.id.approve_contact, R.id.approve_papernum, R.id.approve_desc}) {
            RegisterTest.type(org, id, "张氏数据");
        }
        RegisterTest.type(org, R.id.approve_phone, "13800000002");
        photo(org);
        commit(org);
        assertEquals("您的机构媒体认证已提交", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.hint_word)).getText().toString());
    }

    @Test
    public void theStatusShowsAsReviewRefusalOrTheVerifiedLevel() throws Exception {
        MainActivity main = AppRun.open(MainActivity.class, new Intent());
        LoginTest.login("13800000007", "123456");
        // This account's verification is under review, so a toast answers instead of a screen.
        DiscoveryWritingTest.more(main, R.id.more_verify);
        assertTrue(AppRun.idleUntil(() -> "您的认证信息正在审核中".equals(ShadowToast.getTextOfLatestToast())));

        // Clearing the user before each login keeps the previous account's state out of the next
        // check.
        App.setUser(null);
        LoginTest.login("13800000006", "123456");
        main.callback(-2);
        // For this account the right button on the mine view starts the choice screen.
        MineManagement.getInstance().getView().findViewById(R.id.right).performClick();
        assertTrue(AppRun.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        assertEquals(ApproveActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        App.setUser(null);
        // Each row holds the phone, the expected text and the level icon's resource id written as
        // a string, parsed back for the drawable check.
        for (String[] media : new String[][]{{"13800000003", "您已经是紫数社区的自媒体认证会员！", "" + R.mipmap.v2},
                {"13800000004", "您已经是紫数社区的机构媒体认证会员！", "" + R.mipmap.v3}}) {
            App.setUser(null);
            LoginTest.login(media[0], "123456");
            DiscoveryWritingTest.more(main, R.id.more_verify);
            assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ApproveAlertDialog
                    && ShadowDialog.getLatestDialog().isShowing()));
            Dialog level = ShadowDialog.getLatestDialog();
            assertEquals(media[1], ((TextView) level.findViewById(R.id.content)).getText().toString());
            assertEquals(Integer.parseInt(media[2]), shadowOf(((android.widget.ImageView) level.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
            // Dismissing frees the next loop's wait to find a freshly shown dialog.
            level.dismiss();
        }
    }
}
