/*
 * Hosts four fragments (home, discovery, mine and mine management) in one container and switches
 * between them by hiding and showing, with slide animations. The radio group, a "more" checkbox
 * that opens a dialog, the fragments' callbacks and the back key all lead to changeFragment.
 * checked records the visible page and pre the tab to return to after leaving the mine pages. A
 * handler repeats two background jobs for the life of the activity: an offline download every five
 * minutes on wifi when autoDownload is on, and a save of the user image every five seconds.
 */
package com.veltetro.zishubroadcast.business;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.broadcast.HomeFragment;
import com.veltetro.zishubroadcast.business.common.ActionLog;
import com.veltetro.zishubroadcast.business.common.MoreDialog;
import com.veltetro.zishubroadcast.business.discovery.DiscoveryFragment;
import com.veltetro.zishubroadcast.business.login.LoginActivity;
import com.veltetro.zishubroadcast.business.mine.MineFragment;
import com.veltetro.zishubroadcast.business.mine.MineManagement;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.OfflineDownload;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.util.SharedPrefHelper;
import com.veltetro.zishubroadcast.util.Utils;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, HomeFragment.FragmentListener
    , MineFragment.FragmentListener, CompoundButton.OnCheckedChangeListener, MineManagement.FragmentListener
    , DiscoveryFragment.FragmentListener{

    RadioGroup radioGroup;
    Context context = this;
    CheckBox more;
    FragmentTransaction ft;
    FragmentManager fm;
    /**
     * 0 is home, 1 discovery, -1 MineFragment and -2 MineManagement; changeFragment compares these
     * numbers to pick the animation direction.
     */
    public int checked; //fragment flag
    MoreDialog dialog;
    /**
     * Holds 0 or 1, the tab that was showing before the mine pages opened; callback(-1) and
     * onBackPressed return to it.
     */
    int pre; //the last
    UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
    Handler handler = new Handler (new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Each run schedules the next one, so the check repeats every 300000 ms until
                // onDestroy removes message 100.
                case 100:
                    if (Utils.isWifiConnected(context) && App.sharedPreferences.getBoolean("autoDownload", false)) {
                        OfflineDownload offlineDownload = new OfflineDownload(context);
                        offlineDownload.downloadList();
                    }
                    handler.sendEmptyMessageDelayed(100, 60000 * 5);
                    break;
                case 200:
                    finish();
                    break;
                // While a user is logged in, copies their image into the "img" preference and
                // repeats every 5000 ms.
                case 300:
                    if (App.isLogin()) {
                        App.sharedPreferences.edit().putString("img", App.getCurrentUser().userimg).apply();
                    }
                    handler.sendEmptyMessageDelayed(300, 5000);
                    break;
            }
            return false;
        }
    });
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // From now on App.isIsFirst returns false.
        App.sharedPreferences.edit().putBoolean("isFirst", false).commit();
        initView();
        handler.sendEmptyMessageDelayed(100, 60000 * 5);
        handler.sendEmptyMessageDelayed(300, 0);
    }

    private void initView() {
        dialog = new MoreDialog(context);
        radioGroup = (RadioGroup) findViewById(R.id.main_radio);
        more = (CheckBox) findViewById(R.id.main_check3);
        radioGroup.setOnCheckedChangeListener(this);
        more.setOnCheckedChangeListener(this);
        //默认的fragment
        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        // All four fragments are added once and three are hidden at once, so later switches only
        // toggle visibility and each fragment keeps its state.
        ft.add(R.id.main_content, HomeFragment.getInstance()); //向content添加主播台的fragment
        ft.add(R.id.main_content, DiscoveryFragment.getInstance());
        ft.add(R.id.main_content, MineFragment.getInstance());
        ft.add(R.id.main_content, MineManagement.getInstance());

        ft.hide(DiscoveryFragment.getInstance());
        ft.hide(MineFragment.getInstance());
        ft.hide(MineManagement.getInstance());
        ft.commit();

        //choose nothing
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                more.setChecked(false);
                if (checked == 0) {
                    radioGroup.check(R.id.main_check1);
                } else if (checked == 1) {
                    radioGroup.check(R.id.main_check2);
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.main_check1:
                changeFragment(HomeFragment.getInstance(), 0);
                break;
            case R.id.main_check2:
                // Discovery needs a login; otherwise home is checked, which re-enters this
                // listener and shows home, and the login screen opens.
                if (App.isLogin()) {
                    changeFragment(DiscoveryFragment.getInstance(), 1);
                    DiscoveryFragment.getInstance().getData();
                    DiscoveryFragment.getInstance().setUserLogo();
                } else {
                    radioGroup.check(R.id.main_check1);
                    AlertHelper.showToast("请先登录");
                    startActivity(new Intent(context, LoginActivity.class));
                }
                break;
        }
    }


    public void changeFragment(Fragment fragment, int position) {
        // Entering MineFragment clears the tab selection and saves the old tab in pre only when it
        // was a tab (checked of 0 or 1), so going back from management (-2) to mine (-1) keeps the
        // first tab; position -2 never touches pre.
        if (position == -1) {
            radioGroup.clearCheck();
            if (checked >= 0) {
                pre = checked;
            }
        }

        ft = fm.beginTransaction();
        // From home (0) to discovery (1) it slides in from the right; from home (0) to mine (-1)
        // or from mine (-1) to management (-2) it slides in from the left; the same position gets
        // no animation.
        if (position > checked) {
            ft.setCustomAnimations(R.anim.right_in, R.anim.left_out);
        } else if (position < checked){//回滚
            ft.setCustomAnimations(R.anim.left_in, R.anim.right_out);
        }
        // Each visible fragment is hidden in the same transaction before the target is shown, so
        // only one stays visible.
        if (!DiscoveryFragment.getInstance().isHidden()) {
            ft.hide(DiscoveryFragment.getInstance());
        }
        if (!HomeFragment.getInstance().isHidden()) {
            ft.hide(HomeFragment.getInstance());
        }
        if (!MineFragment.getInstance().isHidden()) {
            ft.hide(MineFragment.getInstance());
        }
        if (!MineManagement.getInstance().isHidden()) {
            ft.hide(MineManagement.getInstance());
        }
        ft.show(fragment);
        ft.commit();
        checked = position;
    }

    @Override
    public void callback(int flag) {
        switch (flag) {
            case -4:
                changeFragment(HomeFragment.getInstance(), 0);
                radioGroup.check(R.id.main_check1);
                //log out
                //add log
                new ActionLog(context).actionLog(1190);
                App.uid = "";
                break;
            case -3:
                changeFragment(MineFragment.getInstance(), -1);
                MineFragment.getInstance().getData(false);
                break;
            case -2:
                changeFragment(MineManagement.getInstance(), -2);
                MineManagement.getInstance().setData();
                if (App.isLogin()) {
                    App.uid = "" + App.getCurrentUser().id;
                }
                break;
            case -1:
                // When pre is neither 0 nor 1 no page changes, but the home avatar is still
                // refreshed.
                if (pre == 0) {
                    changeFragment(HomeFragment.getInstance(), 0);
                    radioGroup.check(R.id.main_check1);
                } else if (pre == 1) {
                    changeFragment(DiscoveryFragment.getInstance(), 1);
                    radioGroup.check(R.id.main_check2);
                }
                HomeFragment.getInstance().setTrueUserlogo();
                break;
            case 1:
                MineFragment.getInstance().getData(false);
                changeFragment(MineFragment.getInstance(), -1);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // Back steps back one level, like callback: mine returns to the saved tab and management
        // returns to mine; only on a tab does it ask for confirmation to exit.
        if (checked == -1) {
            if (pre == 0) {
                changeFragment(HomeFragment.getInstance(), 0);
                radioGroup.check(R.id.main_check1);
            } else if (pre == 1) {
                changeFragment(DiscoveryFragment.getInstance(), 1);
                radioGroup.check(R.id.main_check2);
            }
        } else if (checked == -2) {
            changeFragment(MineFragment.getInstance(), -1);
            MineFragment.getInstance().getData(false);
        } else {
            new MaterialDialog.Builder(context)
                    .widgetColorRes(R.color.purple)
                    .positiveColorRes(R.color.purple)
                    .negativeColorRes(R.color.purple)
                    .titleColorRes(R.color.purple)
                    .title("提示")
                    .content("确认退出吗？")
                    .positiveText("确定")
                    .negativeText("取消")
                    .cancelable(true)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            finish();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //more
        if (isChecked == true) {
            Utils.log("check 3");
            radioGroup.clearCheck();
            dialog.show();
        }
    }

    /**
     * App.check, set elsewhere, picks the page to show on resume, and -99 makes it apply only
     * once.
     */
    private void chooseCheck() {
        switch (App.check) {
            case 0:
                radioGroup.check(R.id.main_check1);
                break;
            case 1:
                radioGroup.check(R.id.main_check2);
                break;
            case 2:
                more.setChecked(true);
                break;
        }
        App.check = -99;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finishing is done through message 200 after 100 ms.
        if (App.exit == true) {
            App.exit = false;
            handler.sendEmptyMessageDelayed(200, 100);
        }
        if (App.needMine) {
            MineFragment.getInstance().getData(false);
            changeFragment(MineFragment.getInstance(), -1);
            App.needMine = false;
        }
        chooseCheck();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops both repeating messages and clears the third-party names, then System.exit ends
        // the process, which also drops every static field in App.
        App.sharedPreferences.edit().putInt("check", 0).commit();
        handler.removeMessages(100);
        handler.removeMessages(300);
        App.QQname = "";
        App.Weiboname = "";
        App.Weixinname = "";
        System.exit(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utils.log("hui lai le");
        //使用SSO授权必须添加如下代码
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
        if(ssoHandler != null){
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Runs only when the "autoLogin" preference is "1" and both phone and password are non-empty.
     * It sends the MD5 of the stored password, treats status 2 as success, stores the user and
     * refreshes the home avatar, and ignores network errors.
     */
    private void login(){
        String _phone = SharedPrefHelper.getString("phone");
        String _pwd = SharedPrefHelper.getString("pwd");
        String autoLogin = SharedPrefHelper.getString("autoLogin");

        if(!"1".equals(autoLogin)||"".equals(_phone)||"".equals(_pwd)){
            return ;
        }

        Map<String,String> params = new HashMap<>();
        params.put("loginname",_phone);
        params.put("pwd", Utils.md5(_pwd));

        RequestHelper<Data.BaseUser> login = new RequestHelper<>(Conf.login, params, Data.BaseUser.class, new Response.Listener<Data.BaseUser>() {
            @Override
            public void onResponse(Data.BaseUser response) {
                if (response.status == 2) {
                    Data.User user = response.data;
                    App.setUser(user);
                    HomeFragment.getInstance().setTrueUserlogo();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        App.queue.add(login);
    }
}
