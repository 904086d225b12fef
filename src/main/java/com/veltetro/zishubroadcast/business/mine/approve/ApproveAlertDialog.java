/*
 * Shows one user's verification badge and the details of that verification, fetched by uid. show()
 * is overridden so that the first call, made while auth is still null, only opens a loading dialog
 * and queues a Volley request on App.queue. A successful response (status 2) stores the data and
 * calls show() again, which now really shows the dialog. onCreate then builds the view from auth:
 * the authtype chooses the badge image and message, and the "|"-separated content becomes a
 * numbered list.
 */
package com.veltetro.zishubroadcast.business.mine.approve;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.view.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

public class ApproveAlertDialog extends Dialog {
    ImageView img;
    TextView content;
    TextView desc;
    ImageView close;
    long uid;
    int type;
    Context context;
    LoadingDialog dialog;
    /**
     * Stays null until getAuth succeeds. initView reads it, so the dialog has to be shown through
     * the overridden show().
     */
    Data.Auth auth;

    public ApproveAlertDialog(Context context, long uid) {
        super(context);
        this.uid = uid;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own shape show without the default
        // dialog frame.
        this.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        setContentView(R.layout.dialog_approve_alert);
        WindowManager.LayoutParams p = this.getWindow().getAttributes();
        // A dimAmount of 0 leaves the screen behind the dialog undimmed.
        p.dimAmount = 0.0f;
        this.getWindow().setAttributes(p);
        initView();
    }

    private void initView() {
        img = (ImageView) findViewById(R.id.img);
        content = (TextView) findViewById(R.id.content);
        desc = (TextView) findViewById(R.id.desc);
        close = (ImageView) findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApproveAlertDialog.this.dismiss();
            }
        });

        type = auth.authtype;
        // Only 101, 111 and 121 are matched. Any other authtype leaves the image and message from
        // the layout.
        switch (type) {
            case 101:
                img.setImageResource(R.mipmap.v1);
                content.setText("您已经是紫数社区的个人认证会员！");
                break;
            case 111:
                img.setImageResource(R.mipmap.v2);
                content.setText("您已经是紫数社区的自媒体认证会员！");
                break;
            case 121:
                img.setImageResource(R.mipmap.v3);
                content.setText("您已经是紫数社区的机构媒体认证会员！");
                break;
        }
        // The content is split on a literal "|" (escaped for the regex), and each part is numbered
        // from 1 with a CRLF after it. For example, "a|b" becomes "1.a\r\n2.b\r\n".
        String[] authString = auth.content.split("\\|");
        String _auth = "";
        for (int i = 0; i < authString.length; i++) {
            _auth = _auth + (i + 1) + "." + authString[i] + "\r\n";
        }
        desc.setText(_auth);
    }

    @Override
    public void show() {
        // With auth already loaded, the dialog shows right away. Otherwise the fetch runs, and its
        // success callback calls show() again.
        if (auth != null) {
            super.show();
        } else {
            dialog = new LoadingDialog(context);
            dialog.show();
            getAuth();
        }
    }

    private void getAuth() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + uid);
        RequestHelper<Data.BaseAuth> authRequestHelper = new RequestHelper<>(Conf.getApproveAuth, params, Data.BaseAuth.class,
                new Response.Listener<Data.BaseAuth>() {
                    @Override
                    public void onResponse(Data.BaseAuth response) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Only status 2 counts as success. Any other status shows the server's
                        // message in a toast, and the dialog itself never appears.
                        if (response.status == 2) {
                            auth = response.data;
                            ApproveAlertDialog.this.show();
                        } else {
                            AlertHelper.showToast(response.message);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                AlertHelper.showToast("网络异常");
            }
        });
        // Volley delivers these callbacks on the main thread, so they can dismiss dialogs and show
        // this one directly.
        App.queue.add(authRequestHelper);
    }
}
