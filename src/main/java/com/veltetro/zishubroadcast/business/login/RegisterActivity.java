/*
 * Runs a phone-number form in one of two modes, chosen by the "type" extra: registering a new
 * account, or (type 1) binding a phone to the current user. The user first requests an SMS code,
 * which records the number in the user object. Submitting then checks the number against that
 * record before sending the register or bind request. A successful registration also fires a
 * silent login and swaps in a completion fragment. The resend button's countdown reads the
 * app-wide App.CODE_TIME counter, so a countdown started earlier is picked up again when the
 * screen reopens.
 */
package com.veltetro.zishubroadcast.business.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.common.ActionLog;
import com.veltetro.zishubroadcast.business.mine.MineManagement;
import com.veltetro.zishubroadcast.entity.Base;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.util.SharedPrefHelper;
import com.veltetro.zishubroadcast.util.Utils;
import com.veltetro.zishubroadcast.view.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves as its own listener for the show-password toggle and for focus changes on the three input
 * fields.
 */
public class RegisterActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener {

    EditText phone;
    EditText pwd;
    LinearLayout pwdLayout;
    TextView code;
    CheckBox checkBox;
    TextView getCode;
    CheckBox phone_c;
    CheckBox code_c;
    CheckBox pwd_c;
    Button goLogin;
    /**
     * Holds the number the last code was requested for. After a successful registration it is
     * replaced by the server's user record.
     */
    Data.User user;
    LoadingDialog dialog;
    /**
     * The _phone, _pwd and _code values are read from the fields on submit and then reused by the
     * request methods.
     */
    String _phone;
    String _pwd;
    String _code;
    Context context = this;
    TextView title;

    String _title;
    /**
     * 1 selects bind-phone mode; any other value, including the default 0, selects registration.
     */
    int type;
    boolean needPwd = true;//需要输密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();

    }

    private void initView() {
        // Both extras are read before any view is bound so that the type-1 branch below can
        // retitle and hide views.
        type = getIntent().getIntExtra("type", 0);
        _title = getIntent().getStringExtra("title");
        user = new Data.User();
        phone = (EditText) findViewById(R.id.phone);
        pwd = (EditText) findViewById(R.id.pwd);
        pwdLayout = (LinearLayout) findViewById(R.id.pwd_layout);
        code = (TextView) findViewById(R.id.code);
        title = (TextView) findViewById(R.id.title);
        getCode = (TextView) findViewById(R.id.get_code);
        checkBox = (CheckBox) findViewById(R.id.show_pwd);
        phone_c = (CheckBox) findViewById(R.id.checkbox_account);
        code_c = (CheckBox) findViewById(R.id.checkbox_code);
        pwd_c = (CheckBox) findViewById(R.id.checkbox_pwd);
        goLogin = (Button) findViewById(R.id.go_login);
        checkBox.setOnCheckedChangeListener(this);
        phone.setOnFocusChangeListener(this);
        code.setOnFocusChangeListener(this);
        pwd.setOnFocusChangeListener(this);
        // Draws the resend button straight away from the shared counter, so a countdown still
        // running from an earlier visit shows its remaining seconds instead of "发送验证码".
        handler.sendEmptyMessage(0);
        // Bind mode hides the login link and the password row up front. getBindCode may show the
        // password row again once the server reports whether a password exists.
        if (type == 1) {
            title.setText(_title);
            goLogin.setVisibility(View.GONE);
            pwdLayout.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
        }
    }

    /**
     * Click handler shared by the title-bar buttons, the submit button, the get-code button and
     * the login link. The ids are presumably wired from the layout, since no listener is set here.
     */
    public void registerClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.right:
                finish();
                break;
            case R.id.commit:
                _code = code.getText().toString();
                _pwd = pwd.getText().toString();
                _phone = phone.getText().toString();
                // Checks run in order and stop at the first failure: number format, number
                // unchanged since the code was sent, code present, then password only when needPwd
                // is set.
                if (!Utils.isMobile(_phone)) {
                    AlertHelper.showToast("请输入正确的手机号码");
                } else
                    if  (!_phone.equals(user.phonenumber)){
                    AlertHelper.showToast("手机号有变动，请重新输入");
                }else
                if ("".equals(_code)) {
                    AlertHelper.showToast("请输入验证码");
                } else if (needPwd && "".equals(_pwd)) {
                    AlertHelper.showToast("请输入密码");
                } else {
                    // The loading dialog is dismissed in the register or bind callbacks, on both
                    // success and network error.
                    dialog = new LoadingDialog(context);
                    dialog.show();
                    if (type == 1) {//绑定手机
                        bindPhone();
                    } else {
                        registerRequst();
                    }
                }
                break;
            case R.id.get_code:
                // The number is stored before validation, so even an invalid entry overwrites the
                // one kept from an earlier request.
                user.phonenumber = phone.getText().toString();
                if (Utils.isMobile(user.phonenumber)) {
                    if (type == 1) {
                        dialog = new LoadingDialog(context);
                        dialog.show();
                        getBindCode();
                    } else {
                        getCoderequest();
                    }

                } else {
                    AlertHelper.showToast("请输入正确的手机号码");
                }
                break;

            case R.id.go_login:
                finish();

                break;

        }
    }

    /**
     * Requests a registration SMS code. The button stays unclickable from queueing until a failure
     * re-enables it; after success it stays locked through the countdown handler instead.
     */
    private void getCoderequest() {
        Map<String, String> map = new HashMap<>();
        map.put("phonenumber", user.phonenumber);
        RequestHelper<Base> getcode = new RequestHelper<Base>(Conf.zhuceCode, map, Base.class, new Response.Listener<Base>() {
            @Override
            public void onResponse(Base response) {
                // Status 2 means success. The counter is decremented off its idle value first, so
                // the local handler, triggered right after, sees a running countdown; for example
                // 61 becomes 60 and the button reads "60秒后重新发".
                if (response.status == 2) {
                    //成功
                    App.CODE_TIME--;
                    App.handler.sendEmptyMessage(0);
                    handler.sendEmptyMessage(0);
                    AlertHelper.showToast("发送成功，请检查短信");
                    _phone = user.phonenumber;
                } else {
                    //失败
                    getCode.setClickable(true);
                    // Status 6 means the number is already registered. The dialog offers to open
                    // the login screen with the number prefilled; cancelling just closes it.
                    if (response.status == 6) {
                        new MaterialDialog.Builder(context)
                                .widgetColorRes(R.color.purple)
                                .positiveColorRes(R.color.purple)
                                .negativeColorRes(R.color.purple)
                                .titleColorRes(R.color.purple)
                                .title("提示")
                                .content("手机号已存在，直接登录")
                                .positiveText("直接登录")
                                .negativeText("取消")
                                .cancelable(false)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        super.onPositive(dialog);
                                        //登录界面
                                        Intent it = new Intent(context, LoginActivity.class);
                                        // CLEAR_TOP reuses an existing login screen lower in the
                                        // stack, finishing the activities above it, including this
                                        // one.
                                        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        it.putExtra("phone", user.phonenumber);
                                        startActivity(it);
                                    }

                                })
                                .show();
                    } else {
                        AlertHelper.showToast("发送失败，" + response.message);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // This request shows no loading dialog, so on error only the button and the shared
                // countdown handler need resetting.
                App.handler.sendEmptyMessage(1);
                getCode.setClickable(true);
                Log.i("result", String.valueOf(error.getMessage()));
            }
        });
        // Disabled before queueing so that repeated taps cannot send several code requests while
        // one is in flight.
        getCode.setClickable(false);
        App.queue.add(getcode);
    }

    /**
     * Sends the number, the typed code and the MD5 of the password to create the account.
     */
    private void registerRequst() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("phonenumber", user.phonenumber);
        map.put("securitycode", _code);
        // The password is hashed here and hashed again in login(), so both requests carry the same
        // digest.
        map.put("pwd", Utils.md5(_pwd));
        RequestHelper<Data.BaseUser> register = new RequestHelper<Data.BaseUser>(Conf.register, map, Data.BaseUser.class, new Response.Listener<Data.BaseUser>() {
            @Override
            public void onResponse(Data.BaseUser baseUser) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (baseUser.status == 2) {
                    // The server's user replaces the local one, and login() below reads
                    // phonenumber from it.
                    user = baseUser.data;
                    App.setUser(user);
                    new ActionLog(App.appContext).actionLog(1000);
                    // The login is only queued here. The completion fragment is shown at once
                    // without waiting for it, and a failed login is ignored.
                    login();
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.register_content, CompleteFragment.getInstance());
                    ft.commit();
                } else {
                    AlertHelper.showToast(baseUser.message);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AlertHelper.showToast("网络异常");
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        App.queue.add(register);
    }

    //注册之后登录一下
    private void login() {
        // Logs in with the new credentials so the app is signed in after registering. On success
        // it saves the number, the entered password and an auto-login flag to preferences.
        Map<String, String> map = new HashMap<String, String>();
        map.put("loginname", user.phonenumber);
        map.put("pwd", Utils.md5(_pwd));
        RequestHelper<Data.BaseUser> login = new RequestHelper<Data.BaseUser>(Conf.login, map
                , Data.BaseUser.class
                , new Response.Listener<Data.BaseUser>() {
            @Override
            public void onResponse(Data.BaseUser baseUser) {
                if (baseUser.status == 2) {
                    // This local user shadows the field, so the field keeps the record returned by
                    // registration.
                    Data.User user = baseUser.data;
                    App.setUser(user);
                    App.sharedPreferences.edit().putInt("loginType", 0).apply();
                    SharedPrefHelper.putString("phone", user.phonenumber);
                    SharedPrefHelper.putString("pwd", _pwd);
                    SharedPrefHelper.putString("autoLogin", "1");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        App.queue.add(login);
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Toggles between visible and masked text. The class flag is kept in both cases so
            // that only the password variation changes.
            pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // All three markers are cleared first, and then whichever field currently has focus is
        // marked. This way the event's own view and flag are not needed, and at most one marker
        // stays checked.
        phone_c.setChecked(false);
        code_c.setChecked(false);
        pwd_c.setChecked(false);
        if (phone.hasFocus()) {
            phone_c.setChecked(true);
        }
        if (code.hasFocus()) {
            code_c.setChecked(true);
        }
        if (pwd.hasFocus()) {
            pwd_c.setChecked(true);
        }
    }

    /**
     * Redraws the resend button from App.CODE_TIME once a second while a countdown is active. It
     * only reads the counter and never changes it.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // 61 and 0 both count as idle. Any value in between means a countdown is running, so
            // the button shows the seconds left, stays locked and schedules the next redraw.
            if (App.CODE_TIME != 61 && App.CODE_TIME != 0) {
                getCode.setText(App.CODE_TIME + "秒后重新发");
                getCode.setClickable(false);
                handler.sendEmptyMessageDelayed(0, 1000);
            } else {
                // Once idle, the label and clickability are restored and the loop stops, because
                // no further message is posted.
                getCode.setText("发送验证码");
                getCode.setClickable(true);
                App.handler.sendEmptyMessage(1);
            }
            return false;
        }
    });





    /**
     * Requests a bind code for the signed-in user's id and number. The response also reports
     * whether that account already has a password.
     */
    private void getBindCode() {
        Map<String, String> map = new HashMap<>();
        map.put("uid", "" + App.getCurrentUser().id);
        map.put("phonenumber", user.phonenumber);
        RequestHelper<Data.BaseIsDing> bindCode = new RequestHelper<Data.BaseIsDing>(Conf.getBindCode, map, Data.BaseIsDing.class, new Response.Listener<Data.BaseIsDing>() {
            @Override
            public void onResponse(Data.BaseIsDing response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (response.status == 2) {
                    //成功
                    App.CODE_TIME--;
                    App.handler.sendEmptyMessage(0);
                    handler.sendEmptyMessage(0);
                    // data 0 hides the password row and drops the password check on submit. Any
                    // other value shows the row and requires the password again.
                    if (response.data == 0) {//已经设置过密码
                        pwdLayout.setVisibility(View.GONE);
                        checkBox.setVisibility(View.GONE);
                        needPwd = false;
                    } else {
                        pwdLayout.setVisibility(View.VISIBLE);
                        checkBox.setVisibility(View.VISIBLE);
                        needPwd = true;
                    }
                } else {
                    //失败
                    getCode.setClickable(true);
                    // A failed request has already re-enabled the button just above, so the user
                    // can retry at once.
                    AlertHelper.showToast(response.message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
                getCode.setClickable(true);
                App.handler.sendEmptyMessage(1);
                Log.i("result", String.valueOf(error.getMessage()));
            }
        });
        App.queue.add(bindCode);
    }


    //绑定手机
    private void bindPhone() {
        // Bind sends the code, the user id and the MD5 password digest. When no password was
        // needed, _pwd is whatever the hidden field holds.
        Map<String, String> map = new HashMap<String, String>();
        map.put("phonenumber", user.phonenumber);
        map.put("securitycode", _code);
        map.put("uid", "" + App.getCurrentUser().id);
        map.put("pwd", Utils.md5(_pwd));

        RequestHelper<Base> register = new RequestHelper<Base>(Conf.bindPhone, map, Base.class, new Response.Listener<Base>() {
            @Override
            public void onResponse(Base response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (response.status == 2) {
                    AlertHelper.showToast("绑定成功");
                    // The in-memory current user and the profile screen's data are updated before
                    // finishing, so the new number appears without a reload.
                    App.getCurrentUser().phonenumber = user.phonenumber;
                    MineManagement.getInstance().setData();
                    finish();
                } else {
                    AlertHelper.showToast(response.message);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AlertHelper.showToast("网络异常");
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        App.queue.add(register);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending countdown messages so the one-second repost loop stops and does not touch
        // this activity's views after it is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
