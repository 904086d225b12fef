/*
 * Reports a user action to the server. actionLog gathers the device id, the model, a fixed device
 * type of 1, the user id when one is known, and the given action type. It then queues a request
 * whose success and error callbacks both do nothing.
 */
package com.veltetro.zishubroadcast.business.common;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.entity.Base;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.request.RequestHelper;

import java.util.HashMap;
import java.util.Map;

public class ActionLog {
    Context context;

    public ActionLog(Context context) {
        this.context = context;
    }

    public void actionLog(int type) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        Map<String, String> param = new HashMap<>();
        param.put("deviceno", deviceId == null ? "" : deviceId); // null without a telephony device id
        param.put("phonetype", Build.MODEL);
        param.put("devicetype", "1");
        // A non-empty App.uid takes precedence; otherwise a logged-in user's id is sent, and when
        // neither exists the uid key is left out.
        if (App.uid != null && !"".equals(App.uid)) {
            param.put("uid", App.uid);
        } else if (App.isLogin()) {
            param.put("uid", "" + App.getCurrentUser().id);
        }
        param.put("actiontype", "" + type);
        // Both listeners are empty, so the response and any failure are dropped without a retry.
        RequestHelper<Base> request = new RequestHelper<Base>(Conf.logAction, param, Base.class, new Response.Listener<Base>() {
            @Override
            public void onResponse(Base response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        App.queue.add(request);
    }
}
