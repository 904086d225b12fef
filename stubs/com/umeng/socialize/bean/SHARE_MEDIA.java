/*
 * Stand-in for the Umeng social SDK (share and third-party sign-in), which is not served
 * by any registry. It only lets the app's code run: it signs in nowhere and shares nowhere.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ("QQ"), QZONE("QQ空间"), WEIXIN("微信"), WEIXIN_CIRCLE("朋友圈"), SINA("新浪微博"), TENCENT("腾讯微博");

    public final String label;

    SHARE_MEDIA(String label) {
        this.label = label;
    }
}
