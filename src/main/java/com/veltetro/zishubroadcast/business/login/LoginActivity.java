/*
 * Runs the sign-in screen: a phone-or-email and password form posted through a Volley queue, plus
 * social sign-in on the QQ, WEIXIN and SINA platforms through the Umeng social service. Each
 * social flow calls doOauthVerify, copies the returned id and tokens into fields, calls
 * getPlatformInfo to fill the profile fields, then calls thirdLogin, which posts the non-empty
 * fields to the app server; WEIXIN inserts a getUnionid HTTP call before thirdLogin. Those fields
 * and the single LoadingDialog are shared state written by nested callbacks, so each step relies
 * on the earlier ones having run. A successful login stores the user through App and preferences
 * and finishes the activity.
 */
package com.veltetro.zishubroadcast.business.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.util.SharedPrefHelper;
import com.veltetro.zishubroadcast.util.Utils;
import com.veltetro.zishubroadcast.view.LoadingDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Activity that also listens for focus changes on the two text fields, so the checkbox beside the
 * focused field can be ticked.
 */
public class LoginActivity extends AppCompatActivity implements View.OnFocusChangeListener {
    EditText account;
    EditText pwd;
    CheckBox account_c;
    CheckBox pwd_c;
    LoadingDialog dialog;
    /**
     * Snapshot of the form text taken when the commit button is pressed; goLogin sends it and, on
     * success, saves it for prefill.
     */
    String _account;
    String _pwd;
    /**
     * Set at construction, so dialogs, toasts and anonymous callbacks can use the activity as a
     * Context without qualifying this.
     */
    Context context = this;
    /**
     * One social service instance serves all three platform flows and onActivityResult, which
     * looks up its SSO handler by request code.
     */
    UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
    String tImg;
    String tName;
    String tId;
    /**
     * The fields from here to unionid are the payload of thirdLogin and of the saved ThirdUser;
     * each is written by the callbacks of the social flow in progress.
     */
    String mbuid; // 平台的id
    /**
     * Holds "100" for SINA, "102" for QQ or "103" for WEIXIN; thirdLogin parses it with
     * Integer.parseInt, so it must stay numeric.
     */
    String thirdtype; // 平台类型
    String accesstoken; // 授权码
    String expiresin; // 授权期
    String refreshtoken; // 刷新授权码
    String screenname; // 昵称
    String imageurl; // 用户头像路径
    /**
     * Only the SINA flow sets this, always to "true" or "false".
     */
    String verified; // 是否为新浪微博认证身份
    /**
     * Holds "0" or "1"; each platform's raw value is mapped in its own callback.
     */
    String gender; // 性别
    String descinfo; // 用户描述
    /**
     * Only getUnionid sets this, in the WEIXIN flow.
     */
    String unionid; // 微信


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // initView needs the layout from setContentView, and initThird registers the SSO handlers
        // before any social button can be pressed.
        initView();
        initThird();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Leaves the screen once App reports a login, including when returning from
        // RegisterActivity or ForgetPwdActivity.
        if (App.isLogin()) finish();
    }

    /**
     * Binds the form views, prefills them and wires focus handling so only the focused field's
     * checkbox is ticked.
     */
    private void initView() {
        account = (EditText) findViewById(R.id.account);
        pwd = (EditText) findViewById(R.id.pwd);
        account_c = (CheckBox) findViewById(R.id.checkbox_account);
        pwd_c = (CheckBox) findViewById(R.id.checkbox_pwd);
        String _fromForgetPhone = getIntent().getStringExtra("phone");
        String _fromForgetPwd = getIntent().getStringExtra("pwd");
        // Saved credentials are applied first; intent extras from the forgot-password screen then
        // override both fields, but only when the "phone" extra is present.
        account.setText(SharedPrefHelper.getString("phone"));
        pwd.setText(SharedPrefHelper.getString("pwd"));
        account.setOnFocusChangeListener(this);
        pwd.setOnFocusChangeListener(this);
        if (_fromForgetPhone != null) {
            account.setText(_fromForgetPhone);
            pwd.setText(_fromForgetPwd);
        }
        // The account field starts with its checkbox ticked.
        account_c.setChecked(true);
    }

    /**
     * Dispatches every button on the screen by view id; the three social cases each show a
     * LoadingDialog and start an OAuth flow.
     */
    public void loginClick(View view) {
        switch (view.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.right:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.commit:
            {
                // Hides the soft keyboard before validating.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(account.getWindowToken(), 0);
                _account = account.getText().toString();
                _pwd = pwd.getText().toString();
                // The account passes if either the mobile or the email check accepts it; each
                // break here leaves the switch before any dialog or request is made.
                if (!Utils.isMobile(_account) && !Utils.isEmail(_account)) {
                    AlertHelper.showToast("请输入正确的手机号码或邮箱");
                    break;
                }
                // Only an empty password is rejected; a password of spaces still goes to goLogin.
                if ("".equals(_pwd)) {
                    AlertHelper.showToast("请输入密码");
                    break;
                }
                // The dialog is shown before the request; goLogin's response and error listeners
                // dismiss it.
                dialog = new LoadingDialog(context);
                dialog.show();
                goLogin();
            }
                break;
            case R.id.forget_pwd:
                startActivity(new Intent(this, ForgetPwdActivity.class));
                break;
            // QQ
            case R.id.qq:
            {
                dialog = new LoadingDialog(context);
                dialog.show();
                // QQ flow: authorize, then fetch the profile, then thirdLogin.
                mController.doOauthVerify(context, SHARE_MEDIA.QQ, new SocializeListeners.UMAuthListener() {
                    @Override
                    public void onStart(SHARE_MEDIA platform) {

                    }

                    @Override
                    public void onError(SocializeException e, SHARE_MEDIA platform) {
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                        Toast.makeText(LoginActivity.this, "授权错误", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete(Bundle value, SHARE_MEDIA platform) {
                        // QQ supplies openid, access_token and expires_in; this flow sets no
                        // refreshtoken.
                        mbuid = value.getString("openid");
                        thirdtype = "102";
                        accesstoken = value.getString("access_token");
                        expiresin = value.getString("expires_in");
                        for (String key : value.keySet()) {
                            // token values are masked so they never reach the log
                            Utils.log("Key=" + key + ", content=" + (key.contains("token") ? "***" : value.getString(key)));
                        }
                        mController.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.QQ, new SocializeListeners.UMDataListener() {
                            @Override
                            public void onStart() {
                                // The dialog closes as the profile fetch starts; thirdLogin opens
                                // a new one because none is showing.
                                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                                Toast.makeText(LoginActivity.this, "获取平台数据开始...", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onComplete(int status, Map<String, Object> info) {
                                // A non-200 status or null map only logs, so thirdLogin is not
                                // called.
                                if (status == 200 && info != null) {
                                    StringBuilder sb = new StringBuilder();
                                    Set<String> keys = info.keySet();
                                    for (String key : keys) {
                                        sb.append(key + "=" + info.get(key).toString()+"\r\n");
                                        if (key.equals("screen_name")) {
                                            screenname = info.get(key).toString();
                                        }
                                        if (key.equals("profile_image_url")) {
                                            imageurl = info.get(key).toString();
                                        }

                                        if (key.equals("gender")) {
                                            String g = info.get("gender").toString();
                                            // "男" maps to "0" and "女" to "1"; any other value
                                            // leaves gender as it was.
                                            if ("男".equals(g)) gender = "0";
                                            else if ("女".equals(g)) gender = "1";
                                        }
                                    }
                                    Utils.log(sb.toString());
                                    // Runs after the loop, so screenname, imageurl and gender are
                                    // filled before the request is built.
                                    thirdLogin();
                                } else {
                                    Utils.log("授权错误");
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform) {
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                        Toast.makeText(LoginActivity.this, "授权取消", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            break;
            // 微信
            case R.id.weixin:
            {
                dialog = new LoadingDialog(context);
                dialog.show();
                // WEIXIN flow: authorize, fetch the profile, fetch the unionid, then thirdLogin.
                mController.doOauthVerify(context, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMAuthListener() {
                    @Override
                    public void onStart(SHARE_MEDIA platform) {

                    }

                    @Override
                    public void onError(SocializeException e, SHARE_MEDIA platform) {
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                        Toast.makeText(context, "授权错误", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete(Bundle value, SHARE_MEDIA platform) {
                        for (String key : value.keySet()) {
                            // token values are masked so they never reach the log
                            Utils.log("Key=" + key + ", content=" + (key.contains("token") ? "***" : value.getString(key)));
                        }
                        // WEIXIN supplies openid, access_token, refresh_token and expires_in.
                        mbuid = value.getString("openid");
                        thirdtype = "103";
                        accesstoken = value.getString("access_token");
                        refreshtoken = value.getString("refresh_token");
                        expiresin = value.getString("expires_in");

                        mController.getPlatformInfo(context, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMDataListener() {

                            @Override
                            public void onStart() {
                                Toast.makeText(context, "获取平台数据开始...", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onComplete(int status, Map<String, Object> info) {
                                // The dialog closes when the profile arrives; getUnionid opens a
                                // new one for the next request.
                                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                                if (status == 200 && info != null) {
                                    StringBuilder sb = new StringBuilder();
                                    Set<String> keys = info.keySet();
                                    for (String key : keys) {
                                        sb.append(key + "=" + info.get(key).toString()+"\r\n");
                                        Utils.log(sb.toString());
                                        if (key.equals("nickname")) {
                                            screenname = info.get(key).toString();
                                        }
                                        if (key.equals("headimgurl")) {
                                            imageurl = info.get(key).toString();
                                        }
                                        if (key.equals("sex")) {
                                            // A sex of "1" maps to "0"; anything else, for example
                                            // "2", maps to "1".
                                            gender = "1".equals(info.get(key).toString()) ? "0" : "1";
                                        }
                                    }
                                    // Passes the openid and token just stored; thirdLogin runs
                                    // only from getUnionid's success callback.
                                    getUnionid(mbuid, accesstoken);
                                } else {
                                    Utils.log("授权错误");
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform) {
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                        Toast.makeText(context, "授权取消", Toast.LENGTH_SHORT).show();
                    }


                });
            }
            break;
            // 微博
            case R.id.weibo:
            {
                dialog = new LoadingDialog(context);
                dialog.show();
                // SINA flow: authorize, fetch the profile, then thirdLogin.
                mController.doOauthVerify(context, SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                    }

                    @Override
                    public void onComplete(Bundle bundle, SHARE_MEDIA share_media) {

                        for (String key : bundle.keySet()) {
                            // token values are masked so they never reach the log
                            Utils.log("Key=" + key + ", content=" + (key.contains("token") ? "***" : bundle.getString(key)));
                        }
                        // SINA identifies the user by "uid" rather than "openid".
                        mbuid = bundle.getString("uid");
                        thirdtype = "100";
                        accesstoken = bundle.getString("access_token");
                        refreshtoken = bundle.getString("refresh_token");
                        expiresin = bundle.getString("expires_in");

                        mController.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener() {

                            @Override
                            public void onStart() {
                                // As in the QQ flow, the dialog closes here and thirdLogin reopens
                                // it.
                                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                                Toast.makeText(LoginActivity.this, "获取平台数据开始...", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onComplete(int status, Map<String, Object> info) {

                                if (status == 200 && info != null) {
                                    StringBuilder sb = new StringBuilder();
                                    Set<String> keys = info.keySet();
                                    for (String key : keys) {
                                        // The access_token value is masked in the logged summary,
                                        // matching the masking in the bundle log above.
                                        sb.append(key + "=" + (key.equals("access_token") ? "***" : info.get(key).toString())+"\r\n");
                                        if (key.equals("uid")) {
                                            // uid and access_token from the profile replace the
                                            // values taken from the OAuth bundle when those keys
                                            // are present.
                                            mbuid = info.get(key).toString();
                                        }

                                        if (key.equals("screen_name")) {
                                            screenname = info.get(key).toString();
                                        }

                                        if (key.equals("profile_image_url")) {
                                            imageurl = info.get(key).toString();
                                        }

                                        if (key.equals("access_token")) {
                                            accesstoken = info.get(key).toString();
                                        }

                                        if (key.equals("gender")) {
                                            // A gender of "1" maps to "0"; any other value maps to
                                            // "1".
                                            gender = "1".equals(info.get(key).toString()) ? "0" : "1";
                                        }

                                        if (key.equals("verified")) {
                                            // Any value other than the string "true" is stored as
                                            // "false".
                                            verified = "true".equals(info.get(key).toString()) ? "true" : "false";
                                        }
                                    }
                                    Utils.log(sb.toString());
                                    thirdLogin();
                                } else {
                                    Utils.log("授权错误");
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(SocializeException e, SHARE_MEDIA share_media) {
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                        AlertHelper.showToast("授权出错");
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                        AlertHelper.showToast("授权取消");
                    }
                });
            }
            break;
        }
    }

    /**
     * Posts the account and hashed password to Conf.login and parses the reply as Data.BaseUser.
     */
    private void goLogin() {
        Map<String, String> params = new HashMap<>();
        params.put("loginname", _account);
        // The password is sent as its MD5 hash from Utils.md5, never as typed text.
        params.put("pwd", Utils.md5(_pwd));
        RequestHelper<Data.BaseUser> request = new RequestHelper<Data.BaseUser>(Conf.login, params, Data.BaseUser.class, new Response.Listener<Data.BaseUser>() {
            @Override
            public void onResponse(Data.BaseUser response) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                // Status 2 means success; any other status shows the server's message and keeps
                // the screen open.
                if (response.status == 2) {
                    // loginType 0 marks a password login; thirdLogin writes 1.
                    App.sharedPreferences.edit().putInt("loginType", 0).apply(); // normal login
                    Data.User user = response.data;
                    App.setUser(user);
                    // Saved values prefill the form in initView next time, and "autoLogin" is set
                    // to "1".
                    SharedPrefHelper.putString("phone", _account);
                    SharedPrefHelper.putString("pwd", _pwd);
                    SharedPrefHelper.putString("autoLogin", "1");
                    finish();
                } else {
                    AlertHelper.showToast(response.message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the toast is shown and the dialog is closed, leaving the form
                // ready for retry.
                AlertHelper.showToast("网络异常，请检查网络");
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
            }
        });

        // The request runs only once added to the shared App queue.
        App.queue.add(request);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        account_c.setChecked(false);
        pwd_c.setChecked(false);
        if (account.hasFocus()) account_c.setChecked(true);
        if (pwd.hasFocus()) pwd_c.setChecked(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    /*使用SSO授权必须添加如下代码 */
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        // A null handler means the result did not come from an SSO sign-in, and only the
        // superclass handles it.
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * QQ and WEIXIN handlers register themselves with addToSocialSDK; the SINA handler is set on
     * the service's config.
     */
    private void initThird() {
        // qq
        String appId = "YOUR_QQ_APP_ID";
        String appKey = "YOUR_QQ_APP_KEY";
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, appId, appKey);
        qqSsoHandler.addToSocialSDK();
        // weibo
        SinaSsoHandler sinaSsoHandler = new SinaSsoHandler();
        mController.getConfig().setSsoHandler(sinaSsoHandler);
        // weixin
        String wxappId = "YOUR_WEIXIN_APP_ID";
        String wxappKey = "YOUR_WEIXIN_APP_SECRET";
        UMWXHandler wxHandler = new UMWXHandler(this, wxappId, wxappKey);
        wxHandler.addToSocialSDK();
    }

    /**
     * Posts the gathered platform fields to Conf.thirdLogin and, on success, saves them and logs
     * the user in.
     */
    private void thirdLogin() {
        // Reuses a dialog already showing, as after getUnionid, so two dialogs never stack.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new LoadingDialog(context);
            dialog.show();
        }

        Map<String, String> param = new HashMap<>();
        param.put("thirdtype", thirdtype);
        // thirdtype is always sent; every other field is sent only when non-null and non-empty.
        if (mbuid != null && !"".equals(mbuid)) param.put("mbuid", mbuid);
        if (accesstoken != null && !"".equals(accesstoken)) param.put("accesstoken", accesstoken);
        if (screenname != null && !"".equals(screenname)) param.put("screenname", screenname);
        if (imageurl != null && !"".equals(imageurl)) param.put("imageurl", imageurl);
        if (expiresin != null && !"".equals(expiresin)) param.put("expiresin", expiresin);
        if (verified != null && !"".equals(verified)) param.put("verified", verified);
        if (descinfo != null && !"".equals(descinfo)) param.put("descinfo", descinfo);
        if (gender != null && !"".equals(gender)) param.put("gender", gender);
        if (refreshtoken != null && !"".equals(refreshtoken)) param.put("refreshtoken", refreshtoken);
        if (unionid != null && !"".equals(unionid)) param.put("unionid", unionid);

        RequestHelper<Data.BaseUser> request = new RequestHelper<Data.BaseUser>(Conf.thirdLogin, param, Data.BaseUser.class, new Response.Listener<Data.BaseUser>() {
            @Override
            public void onResponse(Data.BaseUser response) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                if (response.status == 2) {
                    // Copies the fields into a ThirdUser so they can be saved as one JSON string.
                    Data.ThirdUser user = new Data.ThirdUser();
                    user.accesstoken = accesstoken;
                    user.descinfo = descinfo;
                    user.expiresin = expiresin;
                    user.gender = gender;
                    user.imageurl = imageurl;
                    user.mbuid = mbuid;
                    user.refreshtoken = refreshtoken;
                    user.thirdtype = thirdtype;
                    user.screenname = screenname;
                    user.unionid = unionid;
                    user.verified = verified;
                    // Stored under "thirdUser" as Gson JSON; loginType 1 marks a third-party
                    // login.
                    App.sharedPreferences.edit().putString("thirdUser", new Gson().toJson(user)).apply(); // 保存第三方信息
                    App.sharedPreferences.edit().putInt("loginType", 1).apply(); // third login
                    SharedPrefHelper.putString("autoLogin", "1"); // auto login
                    // Example: thirdtype "103" gives App.loginType 103, and the branch below
                    // stores the username as Weixinname.
                    App.loginType = Integer.parseInt(thirdtype);
                    App.setUser(response.data);
                    // The server-side username is kept in the per-platform name field matching the
                    // login type.
                    if (App.loginType == 102) App.QQname = App.getCurrentUser().username;
                    else if (App.loginType == 103) App.Weixinname = App.getCurrentUser().username;
                    else if (App.loginType == 100) App.Weiboname = App.getCurrentUser().username;
                    finish();
                } else {
                    AlertHelper.showToast(response.message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                // The error is logged as well as shown, unlike goLogin's handler.
                Utils.log(error.getMessage());
                AlertHelper.showToast("网络异常");
            }
        });

        App.queue.add(request);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the dialog when the activity leaves the foreground; later callbacks check
        // isShowing first, so they skip a second dismiss.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Asynchronous GET to Conf.WEIXIN_USERINFO with openid and access_token, made with
     * AsyncHttpClient rather than the Volley queue.
     */
    private void getUnionid(String openid, String accesstoken) {
        dialog = new LoadingDialog(context);
        dialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String url = Conf.WEIXIN_USERINFO;
        RequestParams params = new RequestParams();
        params.put("openid", openid);
        params.put("access_token", accesstoken);
        client.get(context, url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // getString throws when "unionid" is missing, so the catch logs it and
                    // thirdLogin is not called.
                    unionid = response.getString("unionid");
                    thirdLogin();
                } catch (Exception e) {
                    Utils.log(e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // On failure a toast is shown and the dialog closed, ending the WEIXIN flow.
                AlertHelper.showToast("请求失败");
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
            }
        });
    }
}
