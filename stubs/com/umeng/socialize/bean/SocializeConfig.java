/*
 * Stand-in for the Umeng social SDK (share and third-party sign-in), which is not served
 * by any registry. It only lets the app's code run: it signs in nowhere and shares nowhere.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.List;

/** The handlers that the app registers; one for the whole process. */
public class SocializeConfig {
    public static final SocializeConfig INSTANCE = new SocializeConfig();
    private final List<UMSsoHandler> handlers = new ArrayList<>();

    public void setSsoHandler(UMSsoHandler handler) {
        handlers.removeIf(h -> h.getRequestCode() == handler.getRequestCode());
        handlers.add(handler);
    }

    public UMSsoHandler getSsoHandler(int requestCode) {
        for (UMSsoHandler h : handlers) {
            if (h.getRequestCode() == requestCode) return h;
        }
        return null;
    }
}
