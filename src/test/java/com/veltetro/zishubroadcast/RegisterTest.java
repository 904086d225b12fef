/*
 * Drives the register, complete-profile and forgotten-password screens under Robolectric against
 * the stub server in run.server, reading each SMS code from the backend's codes map instead of a
 * real message. The static helpers type, code and choosePhoto are also used by other test classes.
 * code fills the phone, asks for a code, waits for the backend to hold it and types it.
 * choosePhoto answers the photo dialog, the picker or camera and the crop screen in the order the
 * activity starts them. The first test restarts the process with AppRun.newProcess and logs in
 * again, so the saved profile is checked as the server returns it.
 */
package com.veltetro.zishubroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.veltetro.zishubroadcast.business.MainActivity;
import com.veltetro.zishubroadcast.business.login.CompleteFragment;
import com.veltetro.zishubroadcast.business.login.ForgetPwdActivity;
import com.veltetro.zishubroadcast.business.login.LoginActivity;
import com.veltetro.zishubroadcast.business.login.RegisterActivity;
import com.veltetro.zishubroadcast.util.FileUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class RegisterTest extends AppTest {

    /**
     * Searches from the decor view, so ids inside a shown fragment are found as well as the
     * activity's own.
     */
    static void type(Activity a, int id, String text) {
        type(a.getWindow().getDecorView(), id, text);
    }

    /**
     * A null view or a view that is not an EditText throws here, which fails the calling test.
     */
    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Instance shortcut that passes this test's inherited run to the static form.
     */
    void code(Activity a, String phone) {
        code(run, a, phone);
    }

    /** Asks for a code for the phone and types the one the server "sent". */
    static void code(AppRun run, Activity a, String phone) {
        type(a, R.id.phone, phone);
        a.findViewById(R.id.get_code).performClick();
        // The code reaches the backend only after the click's request is handled, so the test
        // waits for the phone key before reading it; the assertion fails if it never arrives.
        assertTrue(AppRun.idleUntil(() -> run.server.backend.codes.containsKey(phone)));
        type(a, R.id.code, run.server.backend.codes.get(phone));
    }

    /** Picks the choice of the photo dialog, then answers the started screens as the gallery or camera and the crop app would. */
    static void choosePhoto(Activity a, View icon, boolean camera) throws Exception {
        // Clicking the avatar opens the chooser dialog; idling once lets it show before it is
        // looked up as the latest dialog.
        icon.performClick();
        AppRun.idleUntil(() -> true);
        ShadowDialog.getLatestDialog().findViewById(camera ? R.id.camera : R.id.xiangce).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        // One 300 by 300 bitmap of a single colour serves as the photo for either source; its 180
        // by 180 scaled copy is later returned as the crop result.
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3498db);
        Intent picked = new Intent();
        if (camera) {
            // The camera intent names its output Uri in EXTRA_OUTPUT, so the JPEG is written there
            // and the result intent carries no data.
            try (java.io.OutputStream out = a.getContentResolver().openOutputStream(pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } else {
            // For the gallery the photo is saved to a cache file, and its file Uri is returned as
            // the result data.
            File file = new File(a.getCacheDir(), "gallery.jpg");
            FileUtil.saveBitmap(file, photo);
            picked.setData(Uri.fromFile(file));
        }
        // Delivering the pick result makes the activity start the crop screen next, which is
        // checked by its action before its own result is sent.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, picked);
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The cropped image comes back as a Bitmap in the "data" extra.
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createScaledBitmap(photo, 180, 180, true)));
    }

    @Test
    public void registerWithTheSmsCodeThenCompleteTheProfileWithAnAvatar() throws Exception {
        AppRun.open(MainActivity.class, new Intent());
        RegisterActivity register = AppRun.open(RegisterActivity.class, new Intent());
        code(register, "13912345678");
        type(register, R.id.pwd, "secret1");
        register.findViewById(R.id.commit).performClick();
        // Commit succeeds once the register screen shows the complete step's user_icon view and
        // the app holds a logged-in user.
        assertTrue(AppRun.idleUntil(() -> register.findViewById(R.id.user_icon) != null && App.isLogin()));
        assertEquals("13912345678", App.getCurrentUser().phonenumber);

        View complete = CompleteFragment.getInstance().getView();
        choosePhoto(register, complete.findViewById(R.id.user_icon), false);
        type(complete, R.id.name, "新读者");
        complete.findViewById(R.id.complete_female).performClick();
        complete.findViewById(R.id.commit).performClick();
        // Profile commit is done when the register activity finishes and the current user has an
        // image address.
        assertTrue(AppRun.idleUntil(() -> register.isFinishing() && App.getCurrentUser().userimg != null));
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());

        // After a fresh process and login, the name, gender and avatar can only come from the
        // server; clicking complete_female gives gender 1.
        AppRun.newProcess();
        LoginTest.login("13912345678", "secret1");
        assertEquals("新读者", App.getCurrentUser().username);
        assertEquals(1, App.getCurrentUser().gender);
        assertTrue(App.getCurrentUser().userimg.contains("/50/"));
    }

    /**
     * Same avatar flow through the camera for an existing account; commitNow places the complete
     * step in register_content at once, so its view exists before it is read.
     */
    @Test
    public void theCameraGivesTheAvatarToo() throws Exception {
        AppRun.open(MainActivity.class, new Intent());
        LoginTest.login("13800000001", "123456");
        RegisterActivity register = AppRun.open(RegisterActivity.class, new Intent());
        register.getSupportFragmentManager().beginTransaction()
                .replace(R.id.register_content, CompleteFragment.getInstance()).commitNow();
        View complete = CompleteFragment.getInstance().getView();
        choosePhoto(register, complete.findViewById(R.id.user_icon), true);
        type(complete, R.id.name, "读者小李");
        complete.findViewById(R.id.commit).performClick();
        assertTrue(AppRun.idleUntil(() -> App.getCurrentUser().userimg != null && App.getCurrentUser().userimg.contains("/50/")));
    }

    /**
     * checkActivities(true) makes Robolectric refuse intents that no installed activity resolves,
     * so after the gallery result the crop intent starts nothing and no started activity is
     * recorded.
     */
    @Test
    public void aPickedPhotoIsLeftWhereNoAppCrops() throws Exception {
        RegisterActivity register = AppRun.open(RegisterActivity.class, new Intent());
        register.getSupportFragmentManager().beginTransaction()
                .replace(R.id.register_content, CompleteFragment.getInstance()).commitNow();
        CompleteFragment.getInstance().getView().findViewById(R.id.user_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.xiangce).performClick();
        Intent pick = shadowOf(register).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(register).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    /**
     * A phone the server already knows gets a MaterialDialog instead of a code; its positive
     * button leads to LoginActivity with that phone in the account field.
     */
    @Test
    public void aRegisteredPhoneIsSentToLogin() throws Exception {
        RegisterActivity register = AppRun.open(RegisterActivity.class, new Intent());
        type(register, R.id.phone, "13800000001");
        register.findViewById(R.id.get_code).performClick();
        assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("手机号已存在，直接登录", dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Activity login = AppRun.follow(register);
        assertTrue(login instanceof LoginActivity);
        assertEquals("13800000001", ((EditText) login.findViewById(R.id.account)).getText().toString());
    }

    /**
     * After the reset the success layout shows, and later(3100) lets the screen move on to
     * LoginActivity. Commit there is clicked without typing, so the login uses what that screen
     * was opened with.
     */
    @Test
    public void resetThePasswordWithTheSmsCodeThenLogInWithTheNewOne() throws Exception {
        ForgetPwdActivity forget = AppRun.open(ForgetPwdActivity.class, new Intent());
        code(forget, "13800000002");
        type(forget, R.id.pwd, "newpass");
        forget.findViewById(R.id.commit).performClick();
        assertTrue(AppRun.idleUntil(() -> forget.findViewById(R.id.reset_success_layout).getVisibility() == View.VISIBLE));
        AppRun.later(3100);
        LoginActivity login = (LoginActivity) AppRun.follow(forget);
        login.findViewById(R.id.commit).performClick();
        assertTrue(AppRun.idleUntil(App::isLogin));
        assertEquals("张个人", App.getCurrentUser().username);
    }
}
