/*
 * Resets a forgotten password by phone number, reusing the registration layout with its login link
 * hidden. Requesting an SMS code starts a resend countdown driven by the shared App.CODE_TIME
 * counter and this activity's handler. Commit first verifies the code with the server and, only if
 * that passes, sends the new password as an MD5 hash. After a successful reset a success panel
 * covers the form and back navigation is blocked. The handler opens LoginActivity three seconds
 * later unless the close button does so first.
 */
package com.veltetro.zishubroadcast.business.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.entity.Base;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.util.SharedPrefHelper;
import com.veltetro.zishubroadcast.util.Utils;
import com.veltetro.zishubroadcast.view.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * @title 找回密码
 */
public class ForgetPwdActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener {

    Context context = this;
    Button commit;
    EditText phone, code, pwd;
    CheckBox checkBox;
    TextView getCode, title;
    ImageView left;
    FrameLayout layout;

    /**
     * 电话
     */
    String _phone, _pwd, _phoneTemp, _code;
    /**
     * Cleared once the reset succeeds, so neither the back key nor the left arrow can leave while
     * the success panel shows.
     */
    boolean allowBack = true;
    /**
     * Markers beside the three inputs; onFocusChange checks the one whose field holds focus.
     */
    CheckBox phone_c, code_c, pwd_c;

    /**
     * Each message redraws the resend button from App.CODE_TIME; while the count is neither 61 nor
     * 0 it shows the seconds left and reposts itself every second.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // 61 and 0 both mean no countdown, so the button is re-enabled and App.handler gets
            // message 1.
            if (App.CODE_TIME == 61 || App.CODE_TIME == 0) {
                getCode.setText("发送验证码");
                getCode.setClickable(true);
                App.handler.sendEmptyMessage(1);
            } else {
                getCode.setText(App.CODE_TIME + "秒后重新发");
                getCode.setClickable(false);
                handler.sendEmptyMessageDelayed(0, 1000);
            }
            // Message 200 is the delayed jump after a reset; it still runs the countdown block
            // first, then opens the login screen with the phone and plain password as extras,
            // clearing activities above it.
            if (msg.what == 200) {
                Intent i = new Intent(context, LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("phone", _phone);
                i.putExtra("pwd", _pwd);
                startActivity(i);
                finish();
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration layout; initView hides its login link and changes the title.
        setContentView(R.layout.activity_register);
        initView();
    }

    private void initView() {
        findViewById(R.id.go_login).setVisibility(View.GONE);
        getCode = (TextView) findViewById(R.id.get_code);
        left = (ImageView) findViewById(R.id.left);
        phone = (EditText) findViewById(R.id.phone);
        code = (EditText) findViewById(R.id.code);
        pwd = (EditText) findViewById(R.id.pwd);
        commit = (Button) findViewById(R.id.commit);
        checkBox = (CheckBox) findViewById(R.id.show_pwd);
        title = (TextView) findViewById(R.id.title);
        layout = (FrameLayout) findViewById(R.id.reset_success_layout);
        phone_c = (CheckBox) findViewById(R.id.checkbox_account);
        code_c = (CheckBox) findViewById(R.id.checkbox_code);
        pwd_c = (CheckBox) findViewById(R.id.checkbox_pwd);

        checkBox.setOnCheckedChangeListener(this);
        phone.setOnFocusChangeListener(this);
        code.setOnFocusChangeListener(this);
        title.setText("修改密码");
        checkBox.setOnCheckedChangeListener(this);
        // First message draws the resend button from the current App.CODE_TIME, so a count left
        // over from an earlier screen shows at once.
        handler.sendEmptyMessage(0);
    }


    public void registerClick(View view) {
        switch (view.getId()) {
            case R.id.left:
                if (allowBack) {
                    finish();
                }
                break;
            case R.id.commit:
                _phoneTemp = phone.getText().toString();
                _code = code.getText().toString();
                _pwd = pwd.getText().toString();
                // Phone must match the number the code was sent to; if no code was requested,
                // _phone is null and this check fails too.
                if (!_phoneTemp.equals(_phone)) {
                    AlertHelper.showToast("手机号有变动，请重新输入");
                    return;
                }
                if ("".equals(_code)) {
                    AlertHelper.showToast("请输入验证码");
                    return;
                }
                if ("".equals(_pwd)) {
                    AlertHelper.showToast("请输入密码");
                    return;
                }
                dialog = new LoadingDialog(context);
                dialog.show();
                checkCode();
                break;
            case R.id.get_code:
                _phone = phone.getText().toString();
                // _phone is overwritten before validation, so even an invalid entry replaces the
                // number that commit compares against.
                if (Utils.isMobile(_phone)) {
                    getCoderequest();
                } else {
                    AlertHelper.showToast("请输入正确的手机号码");
                }
                break;
            case R.id.close:
                // The pending delayed jump is removed so the login screen is not opened twice.
                handler.removeMessages(200);
                Intent intent = new Intent(context, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("phone", _phone);
                intent.putExtra("pwd", _pwd);
                startActivity(intent);
                finish();
                break;
        }
    }


    /**
     * 重新发送验证码
     */
    private void getCoderequest() {
        Map<String, String> params = new HashMap<>();
        params.put("phonenumber", _phone);
        RequestHelper<Base> getcode = new RequestHelper<>(Conf.findPwdCode, params, Base.class, new Response.Listener<Base>() {
            @Override
            public void onResponse(Base response) {
                if (response.status == 2) {
                    // If the counter rested at 61, it drops to 60 here, and the local handler then
                    // shows 60秒后重新发 and keeps ticking.
                    App.CODE_TIME--;
                    App.handler.sendEmptyMessage(0);
                    handler.sendEmptyMessage(0);
                    AlertHelper.showToast("发送成功，请检查短信");
                } else {
                    // On refusal or a network error the button becomes clickable again, undoing
                    // the disable applied before queueing.
                    getCode.setClickable(true);
                    AlertHelper.showToast(response.message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                getCode.setClickable(true);
                App.handler.sendEmptyMessage(1);
                Log.i("result", String.valueOf(error.getMessage()));
            }
        });
        // Disabled before the request so repeated taps cannot send a second code while this one is
        // in flight.
        getCode.setClickable(false);
        App.queue.add(getcode);
    }

    LoadingDialog dialog;

    /**
     * 验证验证码
     */
    private void checkCode() {
        Map<String, String> params = new HashMap<>();
        params.put("phonenumber", _phone);
        params.put("securitycode", _code);
        RequestHelper<Base> checkCode = new RequestHelper<>(Conf.verifyCode, params, Base.class, new Response.Listener<Base>() {
            @Override
            public void onResponse(Base response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Only a verified code leads to the reset request; the loading dialog is already
                // closed by then.
                if (response.status == 2) {
                    resetPwd();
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
        App.queue.add(checkCode);
    }


    private void resetPwd() {
        Map<String, String> params = new HashMap<>();
        params.put("newpwd", Utils.md5(_pwd));
        params.put("phonenumber", _phone);

        RequestHelper<Base> reset = new RequestHelper<>(Conf.resetPwd, params, Base.class, new Response.Listener<Base>() {
            @Override
            public void onResponse(Base response) {
                if (response.status == 2) {
                    // Changed while logged in: the saved password of auto-login follows.
                    if (App.isLogin() && _phone.equals(App.getCurrentUser().phonenumber)) SharedPrefHelper.putString("pwd", _pwd);
                    layout.setVisibility(View.VISIBLE);
                    // Made clickable so taps on the covering panel are consumed instead of
                    // reaching the form below.
                    layout.setClickable(true);
                    allowBack = false;
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(phone.getWindowToken(), 0);
                    // Login screen opens after 3000 ms via message 200 unless close or onDestroy
                    // removes it first.
                    handler.sendEmptyMessageDelayed(200, 3000);
                } else {
                    AlertHelper.showToast(response.message);
                }
            }
        }, null);
        App.queue.add(reset);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // All markers are cleared, then set for whichever field now has focus; only phone and code
        // register this listener.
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

    @Override
    public void onBackPressed() {
        // Back is swallowed while the success panel is up; the delayed message or the close button
        // leaves instead.
        if (allowBack) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing every pending message stops the one-second countdown loop and the delayed login
        // jump once the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }
}
