/*
 * Checks the settings, feedback and about screens: the cache size shown and cleared, font size,
 * push and auto-download switches written to App.sharedPreferences, the update check leading to a
 * download intent, and exit. Started intents are read from the Robolectric shadow of the activity
 * rather than followed. dialog() takes the most recently shown dialog, so each button click goes
 * to the dialog the previous click opened.
 */
package com.veltetro.zishubroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.veltetro.zishubroadcast.business.MainActivity;
import com.veltetro.zishubroadcast.business.common.AboutActivity;
import com.veltetro.zishubroadcast.business.common.FeedbackActivity;
import com.veltetro.zishubroadcast.business.common.HelpActivity;
import com.veltetro.zishubroadcast.business.common.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class SettingsTest extends AppTest {

    /**
     * Throws ClassCastException if the latest dialog is not a MaterialDialog.
     */
    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsChangeTheFontSizeSwitchesCacheUpdateAndExit() throws Exception {
        // A 4096-byte file in the cache dir makes the cache show as 4KB; clearing must delete the
        // file and show 0KB.
        try (FileOutputStream out = new FileOutputStream(new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "page.html"))) {
            out.write(new byte[4096]);
        }
        SettingActivity setting = AppRun.open(SettingActivity.class, new Intent());
        assertEquals("4KB", ((TextView) setting.findViewById(R.id.setting_cache)).getText().toString());
        setting.findViewById(R.id.setting_cache_layout).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("0KB", ((TextView) setting.findViewById(R.id.setting_cache)).getText().toString());
        assertFalse(new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "page.html").exists());

        setting.findViewById(R.id.setting_size).performClick();
        // Gives the size dialog's list time to lay out its rows, since getChildAt(4) finds only
        // rows already attached.
        AppRun.later(100);
        android.widget.ListView sizes = dialog().getListView();
        // The fifth entry, index 4, is chosen and saved with the positive button; reading with
        // default 2 means a missing key would fail the check.
        sizes.performItemClick(sizes.getChildAt(4), 4, 4);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(4, App.sharedPreferences.getInt("content_size", 2));

        setting.findViewById(R.id.setting_push_off).performClick();
        setting.findViewById(R.id.setting_autodown_on).performClick();
        assertFalse(App.sharedPreferences.getBoolean("push", true));
        assertTrue(App.sharedPreferences.getBoolean("autoDownload", false));

        setting.findViewById(R.id.setting_version_layout).performClick();
        // The update answer comes from the server, so the test waits for a MaterialDialog with the
        // new-version text.
        assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && "检查到新版本，是否立即更新".equals(dialog().getContentView().getText().toString())));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent download = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(run.server.url + "/download/zishu-1.1.apk", download.getDataString());

        setting.findViewById(R.id.setting_help).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        setting.findViewById(R.id.setting_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        // Confirming exit starts MainActivity and sets App.exit.
        setting.findViewById(R.id.setting_exit).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        assertTrue(App.exit);
    }

    /**
     * The update check is started and the activity destroyed before its answer arrives; no
     * MaterialDialog may then appear.
     */
    @Test
    public void anUpdateCheckAnsweredAfterTheSettingsCloseShowsNothing() {
        ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class, new Intent()).setup();
        setting.get().findViewById(R.id.setting_version_layout).performClick();
        setting.pause().stop().destroy();
        // A condition that is never true keeps idling for the whole 1000 ms, time for the server
        // reply to be handled.
        AppRun.idleUntil(() -> false, 1000);
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
    }

    @Test
    public void feedbackIsSentAndAnEmptyOneRefused() {
        FeedbackActivity feedback = AppRun.open(FeedbackActivity.class, new Intent());
        feedback.findViewById(R.id.feedback_commit).performClick();
        assertEquals("输入反馈内容", ShadowToast.getTextOfLatestToast());
        RegisterTest.type(feedback, R.id.feedback_content, "希望增加夜间模式");
        // The eight typed characters show as 8 of the 50 allowed.
        assertEquals("8/50", ((TextView) feedback.findViewById(R.id.feedback_count)).getText().toString());
        feedback.findViewById(R.id.right).performClick();
        assertTrue(AppRun.idleUntil(feedback::isFinishing));
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Each contact link starts one intent, read back in order from the shadow.
     */
    @Test
    public void aboutShowsTheVersionAndOpensWebPhoneAndMail() {
        AboutActivity about = AppRun.open(AboutActivity.class, new Intent());
        assertEquals("版本：1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.about_web).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
        about.findViewById(R.id.about_phone).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(about).getNextStartedActivity().getAction());
        about.findViewById(R.id.about_email).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(about).getNextStartedActivity().getAction());
    }
}
