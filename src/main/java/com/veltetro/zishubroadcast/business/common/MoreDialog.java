/*
 * Bottom-anchored, undimmed menu dialog whose entries open feedback, settings, the subscription
 * list, the top list, media verification or the article editor. Every tap goes through onClick,
 * which starts an activity directly, sends the user to LoginActivity when App.isLogin() is false,
 * or starts an auth check, and then dismisses the menu in all cases. The two auth checks post the
 * current user's uid to Conf.checkAuth through App.queue, write the returned status into
 * App.getCurrentUser().authtype, and choose the next screen from that value. A LoadingDialog held
 * in a field covers each request, and both the success and the error callbacks close it.
 */
package com.veltetro.zishubroadcast.business.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.login.LoginActivity;
import com.veltetro.zishubroadcast.business.mine.SimpleListActivity;
import com.veltetro.zishubroadcast.business.mine.approve.ApproveActivity;
import com.veltetro.zishubroadcast.business.mine.approve.ApproveAlertDialog;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.util.Utils;
import com.veltetro.zishubroadcast.view.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

public class MoreDialog extends Dialog implements View.OnClickListener {
    FrameLayout feedback, verify, setting, subscription,editing, list, dismissLayout;
    TextView dismissText;
    /**
     * Kept so the auth callbacks can still start activities and build dialogs after this menu has
     * been dismissed.
     */
    Context context;
    /**
     * Replaced on every auth check, so the callbacks always close the most recently shown loading
     * indicator.
     */
    LoadingDialog dialog;

    public MoreDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; Android throws if a window feature is requested after
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets only the layout's own drawing show around the menu
        // items.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_more);
        getWindow().setWindowAnimations(R.style.dialog_animation);
        WindowManager.LayoutParams WMLP = getWindow().getAttributes();
        WMLP.dimAmount = 0.0f;//取消背景昏暗
        WMLP.width = Utils.getScreenHeight(context);
        getWindow().setAttributes(WMLP);
        WMLP = getWindow().getAttributes();
        WMLP.gravity = Gravity.BOTTOM | Gravity.LEFT;
        WMLP.y = 0;
        initView();
    }

    private void initView() {
        feedback = (FrameLayout) findViewById(R.id.more_feedback);
        verify = (FrameLayout) findViewById(R.id.more_verify);
        setting = (FrameLayout) findViewById(R.id.more_setting);
        subscription = (FrameLayout) findViewById(R.id.more_subscription);
        editing = (FrameLayout) findViewById(R.id.more_editing);
        list = (FrameLayout) findViewById(R.id.more_list);
        dismissLayout = (FrameLayout) findViewById(R.id.more_dismiss);
        // Both the dismiss container and its inner text are given the listener, so a tap on either
        // closes the menu.
        dismissText = (TextView) findViewById(R.id.dismiss);
        //init click listener
        feedback.setOnClickListener(this);
        verify.setOnClickListener(this);
        setting.setOnClickListener(this);
        subscription.setOnClickListener(this);
        editing.setOnClickListener(this);
        list.setOnClickListener(this);
        dismissLayout.setOnClickListener(this);
        dismissText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more_feedback:
                context.startActivity(new Intent(context, FeedbackActivity.class));
                break;
            case R.id.more_verify:
                // Verification needs a logged-in user, because checkAuth reads
                // App.getCurrentUser().id; without a login the user gets a toast and LoginActivity
                // instead.
                if (App.isLogin()) {
                    checkAuth();
                } else {
                    AlertHelper.showToast("请先登录");
                    context.startActivity(new Intent(context, LoginActivity.class));
                }
                break;
            case R.id.more_setting:
                context.startActivity(new Intent(context, SettingActivity.class));
                break;
            case R.id.more_subscription:
                if (App.isLogin()) {
                    Intent intent = new Intent(context, SimpleListActivity.class);
                    // SINGLE_TOP reuses a SimpleListActivity already at the top of the stack
                    // instead of stacking a second copy; the two extras travel with the intent in
                    // either case.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("type", 7);
                    intent.putExtra("needJumpSubscription", true);
                    context.startActivity(intent);
                } else {
                    context.startActivity(new Intent(context, LoginActivity.class));
                }
                break;
            case R.id.more_editing:
                if (App.isLogin()) {
                    checkAuthEdit();
                } else {
                    AlertHelper.showToast("请先登录");
                    context.startActivity(new Intent(context, LoginActivity.class));
                }
                break;
            case R.id.more_list:
                if (App.isLogin()) {
                    context.startActivity(new Intent(context, TopListActivity.class));
                } else {
                    AlertHelper.showToast("请先登录");
                    context.startActivity(new Intent(context, LoginActivity.class));
                }
                break;
            case R.id.more_dismiss:
            case R.id.dismiss:
                dismiss();
                break;
        }
        // Runs after every branch, so the menu closes even while an auth request it started is
        // still pending; the callbacks depend only on the context and loading-dialog fields, not
        // on this dialog's views.
        dismiss();
    }

    /**
     * Decides whether the user may open the editor. The authtype cases run in this order: -1 shows
     * a toast only, 0 or -2 shows a toast and opens ApproveActivity, 1 shows a toast only, and any
     * other value opens EditingActivity. For example, a response whose data.authstatus is 2 sets
     * authtype to 2, which falls through to EditingActivity.
     */
    private void checkAuthEdit() {
        dialog = new LoadingDialog(context);
        dialog.show();
        Map<String, String> params = new HashMap<>();
        // The params map holds strings, so the numeric id is concatenated onto an empty string.
        params.put("uid", "" + App.getCurrentUser().id);
        RequestHelper<Data.BaseAuth> requestHelper = new RequestHelper<>(Conf.checkAuth, params, Data.BaseAuth.class, new Response.Listener<Data.BaseAuth>() {
            @Override
            public void onResponse(Data.BaseAuth response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A response with no data is treated as authtype 0, which sends the user to
                // ApproveActivity.
                if (response.data == null) {
                    App.getCurrentUser().authtype = 0;
                } else {
                    App.getCurrentUser().authtype = response.data.authstatus;
                }
                // The cached authtype on the current user is overwritten before this test, so
                // other screens that read it see the fresh value.
                if (App.getCurrentUser().authtype == -1) {
                    AlertHelper.showToast("您的认证信息正在审核中");
                } else if (App.getCurrentUser().authtype == 0 || App.getCurrentUser().authtype == -2) {
                    AlertHelper.showToast("请先通过自媒体认证或者机构媒体认证");
                    context.startActivity(new Intent(context, ApproveActivity.class));
                } else if (App.getCurrentUser().authtype == 1) {
                    AlertHelper.showToast("您当前为个人认证用户，不能发稿");
                } else {
                    Intent intent = new Intent(context, EditingActivity.class);
                    context.startActivity(intent);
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
        // Responses are delivered on the main thread, so the callbacks may show toasts and start
        // activities.
        App.queue.add(requestHelper);
    }

    /**
     * Same request and authtype update as checkAuthEdit, but with no separate case for 1: any
     * value other than -1, 0 or -2 opens an ApproveAlertDialog for the current user's id.
     */
    private void checkAuth() {
        dialog = new LoadingDialog(context);
        dialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + App.getCurrentUser().id);
        RequestHelper<Data.BaseAuth> requestHelper = new RequestHelper<>(Conf.checkAuth, params, Data.BaseAuth.class, new Response.Listener<Data.BaseAuth>() {
            @Override
            public void onResponse(Data.BaseAuth response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (response.data == null) {
                    App.getCurrentUser().authtype = 0;
                } else {
                    App.getCurrentUser().authtype = response.data.authstatus;
                }
                if (App.getCurrentUser().authtype == -1) {
                    AlertHelper.showToast("您的认证信息正在审核中");
                } else if (App.getCurrentUser().authtype == 0 || App.getCurrentUser().authtype == -2) {
                    context.startActivity(new Intent(context, ApproveActivity.class));
                } else {
                    new ApproveAlertDialog(context, App.getCurrentUser().id).show();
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
        App.queue.add(requestHelper);
    }
}
