/*
 * Stand-in for the Umeng social SDK (share and third-party sign-in), which is not served
 * by any registry. It only lets the app's code run: it signs in nowhere and shares nowhere.
 */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

/** What is shared to one platform. */
public class ShareContent {
    private final SHARE_MEDIA platform;
    private String shareContent;
    private String targetUrl;
    private String title;
    private UMImage shareImage;

    protected ShareContent(SHARE_MEDIA platform) {
        this.platform = platform;
    }

    public SHARE_MEDIA getPlatform() {
        return platform;
    }

    public String getShareContent() {
        return shareContent;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setShareImage(UMImage shareImage) {
        this.shareImage = shareImage;
    }
}
