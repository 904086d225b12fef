/*
 * Stand-in for the Umeng social SDK (share and third-party sign-in), which is not served
 * by any registry. It only lets the app's code run: it signs in nowhere and shares nowhere.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.ShareContent;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Sign-in answers with one stand-in account per platform, kept for this install, so that a
 * later sign-in finds the same account. Sharing shows what was set and lets the user pick.
 */
public class UMSocialService {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ShareContent> shareContents = new ArrayList<>();
    private UMImage shareImage;

    public SocializeConfig getConfig() {
        return SocializeConfig.INSTANCE;
    }

    /** The stand-in account's id on that platform, made once per install. */
    public static String accountId(Context context, SHARE_MEDIA platform) {
        SharedPreferences sp = context.getSharedPreferences("umeng_standin", 0);
        String id = sp.getString(platform.name(), null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(platform.name(), id).commit();
        }
        return id;
    }

    public void doOauthVerify(final Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener listener) {
        listener.onStart(platform);
        final Bundle value = new Bundle();
        String id = accountId(context, platform);
        value.putString(platform == SHARE_MEDIA.SINA ? "uid" : "openid", id);
        value.putString("access_token", "token-" + id);
        value.putString("refresh_token", "refresh-" + id);
        // The tokens are built from the per-install id and the expiry is a fixed value, where the
        // SDK hands back what the platform actually granted; no platform app or web page is
        // opened.
        value.putString("expires_in", "7776000");
        handler.post(() -> listener.onComplete(value, platform));
    }

    public void getPlatformInfo(final Context context, final SHARE_MEDIA platform, final SocializeListeners.UMDataListener listener) {
        listener.onStart();
        String id = accountId(context, platform);
        final Map<String, Object> info = new HashMap<>();
        String name = platform.label + "用户" + id.substring(0, 6);
        if (platform == SHARE_MEDIA.WEIXIN) {
            info.put("openid", id);
            info.put("nickname", name);
            info.put("headimgurl", "");
            info.put("sex", 1);
        } else {
            info.put("screen_name", name);
            info.put("profile_image_url", "");
            info.put("gender", platform == SHARE_MEDIA.QQ ? "男" : 1);
        }
        if (platform == SHARE_MEDIA.SINA) {
            info.put("uid", id);
            info.put("access_token", "token-" + id);
            info.put("verified", false);
        }
        handler.post(() -> listener.onComplete(200, info));
    }

    public void setShareMedia(ShareContent content) {
        shareContents.add(content);
    }

    public void setShareImage(UMImage image) {
        shareImage = image;
    }

    /**
     * forceLogin is ignored, the image given to setShareImage never appears, and picking a
     * platform only shows a toast, whereas the SDK's share panel sends the content to the chosen
     * platform.
     */
    public void openShare(final Activity activity, boolean forceLogin) {
        final List<ShareContent> contents = new ArrayList<>(shareContents);
        shareContents.clear();
        String[] names = new String[contents.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = contents.get(i).getPlatform().label;
        }
        String text = contents.isEmpty() ? "" : contents.get(0).getShareContent();
        new AlertDialog.Builder(activity)
                .setTitle(text == null || text.isEmpty() ? "分享" : text)
                .setItems(names, (dialog, which) ->
                        Toast.makeText(activity, "已分享到" + names[which], Toast.LENGTH_SHORT).show())
                .show();
    }
}
