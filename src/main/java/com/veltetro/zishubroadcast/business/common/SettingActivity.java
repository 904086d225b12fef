/*
 * Settings screen that shows the current user's avatar, name, signature and level badge, the
 * combined size of three cache directories and the installed version. It lets the user clear those
 * caches, choose a body text size, switch the push and auto-download flags, check for an update,
 * open the help and about pages, or ask the main screen to exit. Views are bound once in onCreate,
 * but setData refills them on every onResume. Choices are stored in App.sharedPreferences under
 * "push", "autoDownload" and "content_size". The update check is a Volley request tagged with this
 * activity, so onDestroy can cancel it.
 */
package com.veltetro.zishubroadcast.business.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.MainActivity;
import com.veltetro.zishubroadcast.business.login.LoginActivity;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.util.CircleTransform;
import com.veltetro.zishubroadcast.util.FileUtil;
import com.veltetro.zishubroadcast.util.Utils;
import com.veltetro.zishubroadcast.view.LoadingDialog;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * 设置中心
 *
 */
public class SettingActivity extends AppCompatActivity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener {

    /**
     * Kept as a field so the anonymous dialog and request callbacks below can reach the activity.
     */
    Context context = this;

    ImageView img, left, level;
    TextView name, cache, version, signature, about, exit;
    LinearLayout user, versionLayout, help, size, cacheLayout;
    RadioGroup push, download;
    RadioButton pushOn, pushOff, downOn, downOff;


    //WebView缓存目录名
    String WEBCACHE = "webview";

    /**
     * The directories that setData measures and that the clear-cache dialog deletes; rebuilt on
     * each setData so both steps work on the same set.
     */
    List<File> fileList = new ArrayList<File>();

    /**
     * Shown while checkUpdate runs; both the success and the error callback dismiss it.
     */
    LoadingDialog dialog;

    AsyncHttpClient client;
    /**
     * Reshown when the version row is tapped while App.isUpdate is set; when it is null a toast is
     * shown instead.
     */
    MaterialDialog progressDialog;
    /**
     * Both version fields are filled in setData; versionCode is what checkUpdate compares with the
     * server's versioncode. If the package lookup fails they keep their earlier values, which are
     * null and 0 on the first run.
     */
    String versionName;
    int versionCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
    }

    @Override
    protected void onResume() {
        // setData runs on resume rather than once in onCreate, so login or profile changes made in
        // other screens show when the user comes back.
        super.onResume();
        setData();
    }

    /**
     * 初始化页面元素
     */
    private void initView() {
        name = (TextView) findViewById(R.id.setting_name);
        cache = (TextView) findViewById(R.id.setting_cache);
        version = (TextView) findViewById(R.id.setting_version);
        signature = (TextView) findViewById(R.id.setting_signature);
        about = (TextView) findViewById(R.id.setting_about);
        exit = (TextView) findViewById(R.id.setting_exit);

        img = (ImageView) findViewById(R.id.setting_img);
        left = (ImageView) findViewById(R.id.left);
        level = (ImageView) findViewById(R.id.level);

        user = (LinearLayout) findViewById(R.id.setting_user);
        cacheLayout = (LinearLayout) findViewById(R.id.setting_cache_layout);
        versionLayout = (LinearLayout) findViewById(R.id.setting_version_layout);
        help = (LinearLayout) findViewById(R.id.setting_help);
        size = (LinearLayout) findViewById(R.id.setting_size);

        push = (RadioGroup) findViewById(R.id.setting_push);
        download = (RadioGroup) findViewById(R.id.setting_autodown);
        pushOn = (RadioButton) findViewById(R.id.setting_push_on);
        pushOff = (RadioButton) findViewById(R.id.setting_push_off);
        downOn = (RadioButton) findViewById(R.id.setting_autodown_on);
        downOff = (RadioButton) findViewById(R.id.setting_autodown_off);
        // Bold marks the selected option; these defaults match the preference defaults (push on,
        // auto-download off), and onCheckedChanged moves the bold when setData checks the other
        // button.
        pushOn.getPaint().setFakeBoldText(true);
        downOff.getPaint().setFakeBoldText(true);

        user.setOnClickListener(this);
        left.setOnClickListener(this);
        cacheLayout.setOnClickListener(this);
        size.setOnClickListener(this);
        about.setOnClickListener(this);
        versionLayout.setOnClickListener(this);
        help.setOnClickListener(this);
        exit.setOnClickListener(this);

        push.setOnCheckedChangeListener(this);
        download.setOnCheckedChangeListener(this);
    }

    /**
     * 设置页面内容
     */
    public void setData() {
        //检测是否登录
        if (App.isLogin()) {
            //已登录
            String imgPath = "";
            if (App.getCurrentUser().userimg != null) {
                // Asks for the larger avatar by swapping the path segment, e.g. ".../50/a.jpg"
                // becomes ".../180/a.jpg"; with no userimg the path stays empty.
                imgPath = App.getCurrentUser().userimg.replace("/50/", "/180/");
            }
            // The avatar is cropped to a circle; user_logo stands in while loading and when
            // loading fails.
            Glide.with(context).load(imgPath)
                    .transform(new CircleTransform(context))
                    .error(R.mipmap.user_logo).placeholder(R.mipmap.user_logo)
                    .crossFade().into(img);
            name.setText(App.getCurrentUser().username);

            //设置签名
            if (App.getCurrentUser().signature != null && !"".equals(App.getCurrentUser().signature)) {
                signature.setText("签名：" + App.getCurrentUser().signature);
            }
            //设置v等级
            if (App.getCurrentUser().authtype == 1) {
                level.setImageResource(R.mipmap.v1);
            } else if (App.getCurrentUser().authtype == 2) {
                level.setImageResource(R.mipmap.v2);
            } else if (App.getCurrentUser().authtype == 3) {
                level.setImageResource(R.mipmap.v3);
            } else {
                level.setImageResource(R.mipmap.v0);
            }
        } else {
            // Logged out, only the name row changes; avatar, signature and badge keep what they
            // already show.
            name.setText("登录");
        }

        // Cleared first because setData runs on every resume; without it the same directories
        // would pile up and be counted again and again.
        fileList.clear();
        fileList.add(this.getCacheDir());
        // getDir creates the private directory if it does not exist yet, so this entry is a real
        // directory after the call.
        fileList.add(this.getDir(WEBCACHE, Context.MODE_PRIVATE));
        // getExternalCacheDir may return null when shared storage is unavailable, and that null is
        // added to the list as is.
        File _externalCacheDir = this.getExternalCacheDir();
        fileList.add(_externalCacheDir);
        cache.setText(FileUtil.getFileSize(fileList));

        //获得版本信息
        try {
            PackageManager manager = this.getPackageManager();
            // Flag 0 asks for basic package info only; any failure is logged and leaves the
            // version fields unchanged.
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            Utils.log(e.getMessage());
        }

        version.setText(versionName);

        //设置推送和自动下载
        if (App.sharedPreferences.getBoolean("push", true)) {
            push.check(R.id.setting_push_on);
        } else {
            push.check(R.id.setting_push_off);
        }
        if (App.sharedPreferences.getBoolean("autoDownload", false)) {
            download.check(R.id.setting_autodown_on);
        } else {
            download.check(R.id.setting_autodown_off);
        }

    }

    @Override
    public void onClick(View v) {
        // One dispatcher for every row registered in initView; each case matches one of those view
        // ids.
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.setting_user:
                //已登录，跳转到"我"
                if(App.isLogin()){
                    Intent intent = new Intent(context, MainActivity.class);    //跳到"我"
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    App.needMine = true;
                    finish();
                }else{
                    Intent login = new Intent(context, LoginActivity.class);
                    startActivity(login);
                }
                break;

            case R.id.setting_cache_layout:
                new MaterialDialog.Builder(context)
                        .widgetColorRes(R.color.purple)
                        .positiveColorRes(R.color.purple)
                        .negativeColorRes(R.color.purple)
                        .titleColorRes(R.color.purple)
                        .title("提示")
                        .content("确认清除缓存？")
                        .positiveText("确定")
                        .negativeText("取消")
                        .cancelable(true)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                // Deletes the same three directories that setData measured, then
                                // shows 0KB without measuring again.
                                FileUtil.deletFiles(fileList);
                                cache.setText("0KB");
                            }
                        }).show();
                break;
            case R.id.setting_size:
                // Stored as an index into sizeNames, 0 to 4, with 2 ("中") when unset; it also
                // preselects the current choice in the list.
                final int contentSize = App.sharedPreferences.getInt("content_size", 2);
                String[] sizeNames = {"超小", "小", "中", "大", "超大"};
                new MaterialDialog.Builder(this)
                        .positiveColorRes(R.color.purple)
                        .negativeColorRes(R.color.purple)
                        .widgetColorRes(R.color.purple)
                        .title("请选择正文字号")
                        .items(sizeNames)
                        .itemsCallbackSingleChoice(contentSize, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // Saves the chosen index with a synchronous commit; returning true
                                // accepts the selection.
                                App.sharedPreferences.edit().putInt("content_size", which).commit();
                                return true;
                            }
                        }).positiveText("确定")
                        .negativeText("取消").show();
                break;

            case R.id.setting_version_layout:
                // While App.isUpdate is set, no new check starts; the return leaves onClick before
                // the loading dialog or request are created.
                if (App.isUpdate) {
                    if (progressDialog != null) {
                        progressDialog.show();
                    } else {
                        AlertHelper.showToast("后台正在更新");
                    }
                    return;
                }else {
                    // A new loading dialog each time; the field keeps only the latest one for the
                    // request callbacks.
                    dialog = new LoadingDialog(context);
                    dialog.show();
                    checkUpdate();
                }
                break;

            case R.id.setting_help:
                startActivity(new Intent(context, HelpActivity.class));
                break;

            case R.id.setting_about:
                startActivity(new Intent(context, AboutActivity.class));
                break;

            case R.id.setting_exit:
                new MaterialDialog.Builder(context)
                        .widgetColorRes(R.color.purple)
                        .positiveColorRes(R.color.purple)
                        .negativeColorRes(R.color.purple)
                        .titleColorRes(R.color.purple)

                        .title("提示")
                        .content("确认退出应用吗?")
                        .positiveText("确定")
                        .negativeText("取消")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                //此处实现退出操作

                                Intent intent = new Intent(context, MainActivity.class);    //跳到"首页"
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // App.exit is set before the intent is sent, so it is already true
                                // when MainActivity receives it; CLEAR_TOP removes this screen
                                // from the stack.
                                App.exit = true;
                                startActivity(intent);
                            }
                        }).show();
                break;

        }
    }

    /**
     * 检测更新
     */
    private void checkUpdate() {

        // No parameters: the check sends no fields and relies on the response alone.
        Map<String, String> params = new HashMap<>();
        RequestHelper<Data.BaseVersion> versionRequestHelper = new RequestHelper<Data.BaseVersion>(
                Conf.checkUpdate, params,
                Data.BaseVersion.class,
                new Response.Listener<Data.BaseVersion>() {
                    @Override
                    public void onResponse(Data.BaseVersion response) {
                        //隐藏进度框
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Status 2 means success here; any other status shows the server's message
                        // as a toast.
                        if (response.status == 2) { // 状态正常
                            if (response.data != null) { // 有新版本
                                // Only a strictly greater server code prompts, e.g. installed 5
                                // against server 6 asks to update, while 5 against 5 reports up to
                                // date. If setData could not read the package info, versionCode is
                                // 0 and any positive server code prompts.
                                if (versionCode < response.data.versioncode) {
                                    new MaterialDialog.Builder(context)
                                            .widgetColorRes(R.color.purple)
                                            .positiveColorRes(R.color.purple)
                                            .negativeColorRes(R.color.purple)
                                            .titleColorRes(R.color.purple)

                                            .title("提示")
                                            .content("检查到新版本，是否立即更新")
                                            .positiveText("更新")
                                            .negativeText("下次再说")
                                            .cancelable(true)
                                            .callback(new MaterialDialog.ButtonCallback() {
                                                @Override
                                                public void onPositive(MaterialDialog dialog) {
                                                    super.onPositive(dialog);
                                                    // The download link from the response is opened by
                                                    // whichever app handles ACTION_VIEW for that URI.
                                                    Uri uri = Uri.parse(response.data.url);
                                                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                                    startActivity(it);
                                                }
                                            }).show();
                                } else {// 该版本不更新
                                    AlertHelper.showToast("当前已是最新版本");
                                }
                            } else {// 该版本不更新
                                AlertHelper.showToast("当前已是最新版本");
                            }
                        } else { // 状态错误
                            AlertHelper.showToast(response.message);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertHelper.showToast("网络故障");
                //隐藏进度框
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
        );
        // The tag lets onDestroy cancel this request through cancelAll(this).
        versionRequestHelper.setTag(this);
        App.queue.add(versionRequestHelper);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An update check still on its way has no screen left to answer on.
        App.queue.cancelAll(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Both radio groups share this handler. The two buttons of the changed group lose bold,
        // and only the button just checked gets it back.
        TextPaint pushOnPaint = pushOn.getPaint();
        TextPaint pushOffPaint = pushOff.getPaint();
        TextPaint downOnPaint = downOn.getPaint();
        TextPaint downOffPaint = downOff.getPaint();
        if (group == push) {
            pushOnPaint.setFakeBoldText(false);
            pushOffPaint.setFakeBoldText(false);
        } else {
            downOnPaint.setFakeBoldText(false);
            downOffPaint.setFakeBoldText(false);
        }
        switch (checkedId) {
            case R.id.setting_push_on: //推送开
                // Each case commits synchronously on the main thread, including the writes caused
                // by setData's check calls on resume.
                App.sharedPreferences.edit().putBoolean("push", true).commit();
                pushOnPaint.setFakeBoldText(true);
                break;

            case R.id.setting_push_off: //推送关
                App.sharedPreferences.edit().putBoolean("push", false).commit();
                pushOffPaint.setFakeBoldText(true);
                break;

            case R.id.setting_autodown_on: //自动下载开
                App.sharedPreferences.edit().putBoolean("autoDownload", true).commit();
                downOnPaint.setFakeBoldText(true);
                break;

            case R.id.setting_autodown_off: //自动下载关
                App.sharedPreferences.edit().putBoolean("autoDownload", false).commit();
                downOffPaint.setFakeBoldText(true);
                break;
        }
    }
}
