/*
 * Runs the profile screen for the logged-in user: it shows the avatar, name, phone, signature and
 * gender, plus whether Weibo, QQ and WeChat accounts are bound, and lets the user edit each of
 * these. Clicks go through onClick, and most edits send a Volley request on App.queue; on success
 * the cached App.getCurrentUser() is updated and setData redraws the screen. Binding a platform
 * goes through UMeng OAuth, then a platform profile fetch (and for WeChat a unionid lookup), then
 * thirdLogin, with fields of the fragment carrying the data between these asynchronous steps. A
 * new avatar goes gallery or camera, then a system crop, then three scaled files, then a multipart
 * upload. The needShow flag keeps the gender confirmation dialog from opening when the code itself
 * changes the radio selection.
 */
package com.veltetro.zishubroadcast.business.mine;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.broadcast.HomeFragment;
import com.veltetro.zishubroadcast.business.common.ChoosePhotoDialog;
import com.veltetro.zishubroadcast.business.discovery.DiscoveryFragment;
import com.veltetro.zishubroadcast.business.login.ForgetPwdActivity;
import com.veltetro.zishubroadcast.business.login.RegisterActivity;
import com.veltetro.zishubroadcast.business.mine.approve.ApproveActivity;
import com.veltetro.zishubroadcast.business.mine.approve.ApproveAlertDialog;
import com.veltetro.zishubroadcast.entity.Base;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.util.CircleTransform;
import com.veltetro.zishubroadcast.util.FileUtil;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Takes both click events and gender radio changes itself, so every handler reads and writes the
 * same instance fields between asynchronous callbacks.
 */
public class MineManagement extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    ImageView img, left;
    TextView right, out, name, changePwd;
    RadioGroup radioGroup;
    RadioButton male, female;
    TextView phone, bind_phone, signature, qq_name, weixin_name, weibo_name, weixin_bind;
    TextView qq_bind, weibo_bind;

    /**
     * Temporary image files for the avatar flow: take_pic is the camera output, source is the
     * cropped bitmap, and the other three are scaled copies that setUserLogo uploads and then
     * deletes.
     */
    File smallFile, midFile, bigFile, take_pic, source;
    FragmentActivity context;
    LoadingDialog dialog;
    /**
     * Host activity callback; it stays null if the activity does not implement FragmentListener,
     * so onClick would then fail on the left and logout paths.
     */
    FragmentListener listener;
    /**
     * Single shared instance handed out by getInstance, so other screens reach the same fragment
     * and its state.
     */
    private static MineManagement mineManagement;

    /**
     * UMeng social service used both to start OAuth for each platform and, in onActivityResult, to
     * find the SSO handler that must receive the authorization result.
     */
    UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
    /**
     * Values from the most recent platform authorization, read by thirdLogin; each auth onComplete
     * nulls them first so that no value from an earlier platform is sent with the next bind.
     */
    String screenname;
    String imageurl;
    String accesstoken;
    String mbuid;
    String verified;// 验证信息
    String descinfo;
    String gender;
    String refreshtoken;
    /**
     * Holds the server's binding list from the last successful getBind; it is cleared and refilled
     * on each response.
     */
    List<Data.ThirdAccountInfo> thirdAccountInfoList = new ArrayList<>();

    /**
     * Records for the bound accounts. unbind needs their mbuid, so thirdLogin also creates a
     * minimal record holding just the mbuid right after a successful bind.
     */
    Data.ThirdAccountInfo weiboInfo;
    Data.ThirdAccountInfo qqInfo;
    Data.ThirdAccountInfo weixinInfo;
    /**
     * Bound state per platform; onClick uses it to choose between asking to unbind and starting a
     * new authorization.
     */
    boolean weibo;
    boolean qq;
    boolean weixin;
    String unionid;
    String expiresin;
    /**
     * True when the cached user has a phone number. It decides whether the phone button asks to
     * unbind or opens the bind screen.
     */
    boolean binded;
    /**
     * Gate for the gender confirmation dialog. It is set false before any code-driven radio change
     * (check or clearCheck) and true again only when user input should be confirmed.
     */
    boolean needShow;

    /**
     * Lazily creates the instance on the first call and returns that same object afterwards.
     */
    public static MineManagement getInstance() {
        if (mineManagement == null) {
            mineManagement = new MineManagement();
        }
        return mineManagement;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast throws when the host activity does not implement FragmentListener; the
            // exception is caught and logged, and listener stays null.
            listener = (FragmentListener) activity;
        } catch (Exception e) {
            Utils.log("必须继承");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before initView, because setData builds dialogs, Glide requests and colours
        // from context.
        context = getActivity();
        View v = inflater.inflate(R.layout.fragment_mine_management, container, false);
        initView(v);
        // Registers the QQ, Sina and WeChat handlers with the UMeng SDK before any bind button can
        // start OAuth.
        initThird();
        return v;
    }

    /**
     * Binds every view and registers this fragment as their listener. It then renders the user
     * through setData, with needShow false so the initial radio check does not prompt.
     */
    private void initView(View v) {
        img = (ImageView) v.findViewById(R.id.manage_img);
        left = (ImageView) v.findViewById(R.id.left);
        right = (TextView) v.findViewById(R.id.right);
        out = (TextView) v.findViewById(R.id.manage_out);
        name = (TextView) v.findViewById(R.id.manage_name);
        male = (RadioButton) v.findViewById(R.id.manage_male);
        female = (RadioButton) v.findViewById(R.id.manage_female);
        phone = (TextView) v.findViewById(R.id.manage_phone);
        bind_phone = (TextView) v.findViewById(R.id.manage_bind_phone);
        signature = (TextView) v.findViewById(R.id.manage_signature);
        changePwd = (TextView) v.findViewById(R.id.manage_chang_pwd);
        qq_bind = (TextView) v.findViewById(R.id.qq_bind);
        qq_name = (TextView) v.findViewById(R.id.qq_name);
        weixin_name = (TextView) v.findViewById(R.id.weixin_name);
        weibo_name = (TextView) v.findViewById(R.id.weibo_name);
        weixin_bind = (TextView) v.findViewById(R.id.weixin_bind);
        weibo_bind = (TextView) v.findViewById(R.id.weibo_bind);
        radioGroup = (RadioGroup) v.findViewById(R.id.gender);
        img.setOnClickListener(this);
        left.setOnClickListener(this);
        right.setOnClickListener(this);
        out.setOnClickListener(this);
        name.setOnClickListener(this);
        bind_phone.setOnClickListener(this);
        weixin_bind.setOnClickListener(this);
        weibo_bind.setOnClickListener(this);
        qq_bind.setOnClickListener(this);
        signature.setOnClickListener(this);
        changePwd.setOnClickListener(this);
        radioGroup.setOnCheckedChangeListener(this);
        // Cleared here because setData calls radioGroup.check, which fires onCheckedChanged.
        needShow = false;
        setData();
    }

    /**
     * Redraws the whole profile from App.getCurrentUser() and refreshes the binding list from the
     * server; it does nothing when no user is logged in. It is called again after every successful
     * edit, bind or unbind.
     */
    public void setData() {
        // Must come before radioGroup.check below, or the programmatic check would open the gender
        // confirmation dialog.
        needShow = false;
        if (App.isLogin()) {
            dialog = new LoadingDialog(context);
            dialog.show();
            // The loading dialog shown just above is dismissed in getBind's response or error
            // handler.
            getBind();
            String imgPath = "";
            if (App.getCurrentUser().userimg != null) {
                // Swaps the size segment of the stored URL to load the larger avatar, e.g.
                // ".../50/a.jpg" becomes ".../180/a.jpg". A null userimg leaves an empty path, so
                // Glide shows the error placeholder.
                imgPath = App.getCurrentUser().userimg.replace("/50/", "/180/");
            }
            Glide.with(context).load(imgPath)
                    .transform(new CircleTransform(context)).placeholder(R.mipmap.user_logo).error(R.mipmap.user_logo).into(img);
            name.setText(App.getCurrentUser().username);
            // No phone number means the phone can only be bound: the button shows the bind label
            // in purple, and password change is hidden because it depends on a phone.
            if (App.getCurrentUser().phonenumber == null || "".equals(App.getCurrentUser().phonenumber)) {
                phone.setText("手机号");
                bind_phone.setText("绑定");
                bind_phone.setTextColor(getResources().getColor(R.color.purple));
                changePwd.setVisibility(View.GONE);
                bind_phone.setVisibility(View.VISIBLE);
                binded = false;
            } else {
                // Keeps the first three and the 8th to 11th characters and masks the middle, so an
                // 11-character number "abcdefghijk" displays as "abc****hijk".
                String _phone = App.getCurrentUser().phonenumber.substring(0, 3) + "****" + App.getCurrentUser().phonenumber.substring(7, 11);
                phone.setText("手机号（" + _phone + "）");
                bind_phone.setText("取消");
                bind_phone.setTextColor(getResources().getColor(R.color.gray));
                bind_phone.setVisibility(View.GONE);
                binded = true;
                // The button is hidden first; checkPhone then shows it again or keeps it hidden,
                // depending on the server's flag.
                checkPhone();
                changePwd.setVisibility(View.VISIBLE);
            }
            if (App.getCurrentUser().signature == null || "".equals(App.getCurrentUser().signature)) {
                signature.setText("这家伙很懒，什么都没留下");
            } else {
                signature.setText(App.getCurrentUser().signature + "");
            }
            TextPaint tpMale = male.getPaint();
            TextPaint tpFemale = female.getPaint();
            // Gender codes are 0 male and 1 female. Once a gender is set, both buttons become
            // unclickable, so gender can be chosen only while it is unset.
            if (App.getCurrentUser().gender == 0) {
                radioGroup.check(R.id.manage_male);
                tpMale.setFakeBoldText(true);
                tpFemale.setFakeBoldText(false);
                female.setClickable(false);
                male.setClickable(false);
            } else if (App.getCurrentUser().gender == 1) {
                radioGroup.check(R.id.manage_female);
                tpMale.setFakeBoldText(false);
                tpFemale.setFakeBoldText(true);
                female.setClickable(false);
                male.setClickable(false);
            } else {
                female.setClickable(true);
                male.setClickable(true);
                // Only an unset gender arms the confirmation dialog, so the user's first pick is
                // asked about before it is sent.
                needShow = true;
            }
            // Empty cached names fall back to the platform label; getBind overwrites these names
            // when the server reports a binding.
            if ("".equals(App.QQname)) {
                qq_name.setText("QQ");
            } else {
                qq_name.setText(App.QQname);
            }
            if ("".equals(App.Weiboname)) {
                weibo_name.setText("微博");
            } else {
                weibo_name.setText(App.Weiboname);
            }
            if ("".equals(App.Weixinname)) {
                weixin_name.setText("微信");
            } else {
                weixin_name.setText(App.Weixinname);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Handles every clickable view; each case either navigates, opens a dialog, or starts a
        // server or OAuth request whose result comes back asynchronously.
        switch (v.getId()) {
            case R.id.left:
                // Hands navigation back to the host activity with code -3.
                listener.callback(-3);
                break;
            case R.id.right:
                // Asks the server for the current verification status before deciding which screen
                // to open.
                checkAuth();
                break;
            case R.id.manage_img:
                ChoosePhotoDialog choosePhotoDialog = new ChoosePhotoDialog(context, new ChoosePhotoDialog.ChooseCallback() {
                    @Override
                    public void xiangce() {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        // Request code 1001 marks a gallery pick; onActivityResult reads its image
                        // from the returned intent data.
                        startActivityForResult(intent, 1001);
                    }

                    @Override
                    public void camera() {
                        try {
                            File dir = new File(context.getExternalCacheDir().getAbsolutePath());
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // A fixed file in the external cache is overwritten on each capture;
                            // its path is kept in take_pic because the camera returns no data and
                            // onActivityResult must rebuild the URI from it.
                            take_pic = new File(dir, "take_pic.jpg");
                            Uri u = Uri.fromFile(take_pic);
                            intent.putExtra("orientation", 0);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
                            // Request code 1002 marks a camera capture and is answered from
                            // take_pic rather than the intent.
                            startActivityForResult(intent, 1002);
                        } catch (ActivityNotFoundException e) { // 手机无摄像头时
                            Utils.log(e.getMessage());
                        }
                    }
                });
                choosePhotoDialog.show();
                break;
            case R.id.manage_name:
                MaterialDialog nameDialog = new MaterialDialog.Builder(context)
                        .widgetColorRes(R.color.purple)
                        .positiveColorRes(R.color.purple)
                        .negativeColorRes(R.color.purple)
                        .titleColorRes(R.color.purple)
                        .title("修改用户名")
                        .inputMaxLengthRes(15, R.color.text_black)
                        .content("请控制在15个字符以内，仅允许使用汉字、字母、数字、'-'和'_'")
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .negativeText("取消")
                        .input("用户名", App.getCurrentUser().username, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                // An empty name is rejected locally with a toast; other input is
                                // sent as action 1, and the server's reply decides whether it is
                                // accepted.
                                if ("".equals(input.toString())) {
                                    AlertHelper.showToast("请输入正确的用户名");
                                } else {
                                    updateInfo(input.toString(), 1);
                                }
                            }
                        }).show();
                // Called after show so the already built input field can wrap long text instead of
                // scrolling on one line.
                nameDialog.getInputEditText().setSingleLine(false);
                break;
            case R.id.manage_signature:
                // Empty prefill when no signature is set, so the input starts blank instead of
                // showing the placeholder text from setData.
                String s = "";
                if (App.getCurrentUser().signature == null || "".equals(App.getCurrentUser().signature)) {

                } else {
                    s = App.getCurrentUser().signature;
                }
                MaterialDialog materialDialog = new MaterialDialog.Builder(context)
                        .widgetColorRes(R.color.purple)
                        .positiveColorRes(R.color.purple)
                        .negativeColorRes(R.color.purple)
                        .titleColorRes(R.color.purple)
                        .inputMaxLengthRes(25, R.color.text_black)
                        .title("修改签名")
                        .content("输入你的签名")
                        .negativeText("取消")
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .input("签名", s, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                // Action 3 sends the signature unchecked, so an empty input clears
                                // it on the server if the server accepts it.
                                updateInfo(input.toString(), 3);
                            }
                        }).show();
                materialDialog.getInputEditText().setSingleLine(false);
                break;
            case R.id.manage_chang_pwd:
                context.startActivity(new Intent(context, ForgetPwdActivity.class));
                break;
            case R.id.manage_bind_phone:
                // With a bound phone the user confirms and unBindPhone runs; otherwise the
                // register screen opens in its phone binding mode.
                if (binded) {
                    new MaterialDialog.Builder(context)
                            .widgetColorRes(R.color.purple)
                            .positiveColorRes(R.color.purple)
                            .negativeColorRes(R.color.purple)
                            .titleColorRes(R.color.purple)
                            .title("提示")
                            .content("确认取消绑定手机吗？")
                            .positiveText("确定")
                            .negativeText("取消")
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    super.onPositive(dialog);
                                    unBindPhone();
                                }
                            })
                            .show();
                } else {
                    Intent intent = new Intent(context, RegisterActivity.class);
                    // Type 1 and the title extra tell RegisterActivity to bind a phone rather than
                    // create an account.
                    intent.putExtra("type", 1);
                    intent.putExtra("title", "绑定手机");
                    startActivity(intent);
                }
                break;
            case R.id.weixin_bind:
                // Platform code 103 is WeChat throughout this class, matching the value passed to
                // thirdLogin and compared against platformId in getBind.
                if (weixin) {
                    new MaterialDialog.Builder(context)
                            .widgetColorRes(R.color.purple)
                            .positiveColorRes(R.color.purple)
                            .negativeColorRes(R.color.purple)
                            .titleColorRes(R.color.purple)
                            .title("提示")
                            .content("确定取消绑定吗？")
                            .positiveText("确定")
                            .negativeText("取消")
                            .cancelable(false)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    super.onPositive(dialog);
                                    // Relies on weixinInfo having been filled by getBind or
                                    // thirdLogin; the weixin flag is only set true where that
                                    // record is assigned.
                                    unbind(weixinInfo.mbuid, 103);
                                }
                            }).show();
                } else {
                    // The loading dialog covers the OAuth step and is dismissed on error, cancel
                    // or once platform info returns.
                    dialog = new LoadingDialog(context);
                    dialog.show();
                    mController.doOauthVerify(context, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMAuthListener() {
                        @Override
                        public void onStart(SHARE_MEDIA share_media) {
                            Toast.makeText(context, "开始授权", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onComplete(Bundle bundle, SHARE_MEDIA share_media) {
                            // Clears every value from a previous authorization so thirdLogin sends
                            // only what this WeChat login provides.
                            screenname = imageurl = verified = descinfo = gender = refreshtoken = unionid = null;
                            // The WeChat openid becomes mbuid, the per-platform id the server
                            // stores and unbind later sends back.
                            mbuid = bundle.getString("openid");
                            accesstoken = bundle.getString("access_token");
                            refreshtoken = bundle.getString("refresh_token");
                            expiresin = bundle.getString("expires_in");
                            mController.getPlatformInfo(context, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMDataListener() {
                                @Override
                                public void onStart() {
                                    Toast.makeText(context, "获取平台数据开始...", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onComplete(int i, Map<String, Object> map) {
                                    // Dismissed here because getUnionid opens a fresh loading
                                    // dialog of its own for the next request.
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    // Only a status of 200 with a map proceeds; any other result
                                    // is logged, and the binding is not attempted.
                                    if (i == 200 && map != null) {
                                        StringBuilder sb = new StringBuilder();
                                        Set<String> keys = map.keySet();
                                        for (String key : keys) {
                                            sb.append(key + "=" + map.get(key).toString() + "\r\n");
                                            if (key.equals("nickname")) {
                                                screenname = map.get(key).toString();
                                            }
                                            if (key.equals("headimgurl")) {
                                                imageurl = map.get(key).toString();
                                            }
                                            if (key.equals("sex")) {
                                                // 转为本应用的性别编码：0男 1女
                                                gender = "1".equals(map.get(key).toString()) ? "0" : "1";
                                            }
                                        }
                                        // WeChat needs one more lookup for the unionid before the
                                        // bind request, so thirdLogin(103) is called from
                                        // getUnionid's success handler instead of here.
                                        getUnionid(mbuid, accesstoken);
                                    } else {
                                        Utils.log("授权错误");
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(SocializeException e, SHARE_MEDIA share_media) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Toast.makeText(context, "授权错误", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA share_media) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Toast.makeText(context, "授权取消", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            case R.id.qq_bind:
                // Platform code 102 is QQ; its flow is the same as WeChat but goes straight to
                // thirdLogin without a unionid lookup.
                if (qq) {
                    new MaterialDialog.Builder(context)
                            .widgetColorRes(R.color.purple)
                            .positiveColorRes(R.color.purple)
                            .negativeColorRes(R.color.purple)
                            .titleColorRes(R.color.purple)
                            .title("提示")
                            .content("确定取消绑定吗？")
                            .positiveText("确定")
                            .negativeText("取消")
                            .cancelable(false)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    super.onPositive(dialog);
                                    unbind(qqInfo.mbuid, 102);
                                }
                            }).show();
                } else {
                    dialog = new LoadingDialog(context);
                    dialog.show();
                    mController.doOauthVerify(context, SHARE_MEDIA.QQ, new SocializeListeners.UMAuthListener() {
                        @Override
                        public void onStart(SHARE_MEDIA share_media) {

                        }

                        @Override
                        public void onComplete(Bundle bundle, SHARE_MEDIA share_media) {
                            // Resets leftovers from any earlier platform; QQ supplies no refresh
                            // token, so refreshtoken stays null and is left out of the request.
                            screenname = imageurl = verified = descinfo = gender = refreshtoken = unionid = null;
                            mbuid = bundle.getString("openid");
                            accesstoken = bundle.getString("access_token");
                            expiresin = bundle.getString("expires_in");
                            mController.getPlatformInfo(context, SHARE_MEDIA.QQ, new SocializeListeners.UMDataListener() {
                                @Override
                                public void onStart() {
                                    // The dialog is dismissed as soon as the profile fetch starts;
                                    // thirdLogin shows a new one if none is showing.
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    Toast.makeText(context, "获取平台数据开始...", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onComplete(int i, Map<String, Object> map) {
                                    if (i == 200 && map != null) {
                                        StringBuilder sb = new StringBuilder();
                                        Set<String> keys = map.keySet();
                                        for (String key : keys) {
                                            sb.append(key + "=" + map.get(key).toString() + "\r\n");
                                            if (key.equals("screen_name")) {
                                                screenname = map.get(key).toString();
                                            }
                                            if (key.equals("profile_image_url")) {
                                                imageurl = map.get(key).toString();
                                            }
                                            if (key.equals("gender")) {
                                                // QQ reports gender as text; only the two known
                                                // values map to 0 or 1, and anything else leaves
                                                // gender null so it is not sent.
                                                String g = map.get("gender").toString();
                                                if ("男".equals(g)) {
                                                    gender = "0";
                                                } else if ("女".equals(g)) {
                                                    gender = "1";
                                                }
                                            }
                                        }
                                        // Sends the bind with code 102 using the fields gathered
                                        // above.
                                        thirdLogin(102);
                                    } else {
                                        Utils.log("授权错误");
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(SocializeException e, SHARE_MEDIA share_media) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Toast.makeText(context, "授权错误", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA share_media) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Toast.makeText(context, "授权取消", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            case R.id.weibo_bind:
                if (weibo) {
                    new MaterialDialog.Builder(context)
                            .widgetColorRes(R.color.purple)
                            .positiveColorRes(R.color.purple)
                            .negativeColorRes(R.color.purple)
                            .titleColorRes(R.color.purple)
                            .title("提示")
                            .content("确定取消绑定吗？")
                            .positiveText("确定")
                            .negativeText("取消")
                            .cancelable(false)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    super.onPositive(dialog);
                                    unbind(weiboInfo.mbuid, 100);
                                }
                            }).show();
                } else {
                    dialog = new LoadingDialog(context);
                    dialog.show();
                    // Platform code 100 is Sina Weibo, started through the Sina SSO handler
                    // registered in initThird.
                    mController.doOauthVerify(context, SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {
                        @Override
                        public void onStart(SHARE_MEDIA share_media) {
                        }

                        @Override
                        public void onComplete(Bundle bundle, SHARE_MEDIA share_media) {
                            screenname = imageurl = verified = descinfo = gender = refreshtoken = unionid = null;
                            // Weibo uses "uid" rather than "openid" for the platform id.
                            mbuid = bundle.getString("uid");
                            accesstoken = bundle.getString("access_token");
                            refreshtoken = bundle.getString("refresh_token");
                            expiresin = bundle.getString("expires_in");
                            mController.getPlatformInfo(context, SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener() {
                                @Override
                                public void onStart() {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    Toast.makeText(context, "获取平台数据开始...", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onComplete(int i, Map<String, Object> map) {
                                    if (i == 200 && map != null) {
                                        StringBuilder sb = new StringBuilder();
                                        Set<String> keys = map.keySet();
                                        for (String key : keys) {
                                            sb.append(key + "=" + map.get(key).toString() + "\r\n");
                                            if (key.equals("uid")) {
                                                // The profile map can override uid and access_token
                                                // taken from the OAuth bundle, so the bind uses the
                                                // profile's values when both are present.
                                                mbuid = map.get(key).toString();
                                            }
                                            if (key.equals("screen_name")) {
                                                screenname = map.get(key).toString();
                                            }
                                            if (key.equals("access_token")) {
                                                accesstoken = map.get(key).toString();
                                            }
                                            if (key.equals("profile_image_url")) {
                                                imageurl = map.get(key).toString();
                                            }
                                            if (key.equals("gender")) {
                                                // Same mapping as WeChat: "1" becomes app code 0
                                                // (male), and any other value becomes 1.
                                                gender = "1".equals(map.get(key).toString()) ? "0" : "1";
                                            }
                                            if (key.equals("verified")) {
                                                // Normalised to the literal strings "true" or
                                                // "false" before being sent.
                                                verified = "true".equals(map.get(key).toString()) ? "true" : "false";
                                            }
                                        }
                                        // Sends the bind with code 100.
                                        thirdLogin(100);
                                    } else {
                                        Utils.log("授权错误");
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(SocializeException e, SHARE_MEDIA share_media) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            AlertHelper.showToast("授权出错");
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA share_media) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            AlertHelper.showToast("授权取消");
                        }
                    });
                }
                break;
            case R.id.manage_out:
                // Logs out locally: cached platform names are cleared and all three bind buttons
                // go back to the unbound look, so a later login starts from a clean screen.
                App.QQname = "";
                App.Weiboname = "";
                App.Weixinname = "";
                weibo_bind.setTextColor(getResources().getColor(R.color.purple));
                qq_bind.setTextColor(getResources().getColor(R.color.purple));
                weixin_bind.setTextColor(getResources().getColor(R.color.purple));
                weibo_bind.setText("绑定");
                weibo = false;
                qq_bind.setText("绑定");
                qq = false;
                weixin_bind.setText("绑定");
                weixin = false;

                // Clearing the user makes App.isLogin-driven code such as setData skip rendering.
                // Setting autoLogin to "0" stops the next start from logging in by itself.
                App.setUser(null);
                HomeFragment.getInstance().setUserLogo();
                SharedPrefHelper.putString("autoLogin", "0");
                App.sharedPreferences.edit().putString("img", "").apply();
                needShow = false;
                // needShow is cleared first so that clearCheck, which fires onCheckedChanged, does
                // not open the gender dialog.
                radioGroup.clearCheck();
                // Code -4 tells the host activity that the user has logged out.
                listener.callback(-4);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // OAuth results from platform SSO apps come back through this fragment, so they are
        // forwarded to UMeng's handler for the request code; without this the Sina authorization
        // would not complete.
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        // Both image sources continue into the same system crop step; only how the URI is obtained
        // differs.
        if (resultCode == Activity.RESULT_OK && (requestCode == 1001 || requestCode == 1002)) {
            Uri uri = null;
            if (requestCode == 1001) {
                uri = data.getData();
            } else if (requestCode == 1002) {
                // The camera wrote to take_pic via EXTRA_OUTPUT, so the image is read from that
                // file.
                uri = Uri.fromFile(take_pic);
            }
            // Crop settings: a square selection, scaled to 180 by 180.
            Intent intent = new Intent();
            intent.setAction("com.android.camera.action.CROP");// 调用系统的裁剪功能
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            // 裁剪框的比例，1：1
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            // 裁剪后输出图片的尺寸大小
            intent.putExtra("outputX", 180);
            intent.putExtra("outputY", 180);
            // Asks the crop activity to return the bitmap in the result intent under "data", which
            // is read back when request code 200 arrives.
            intent.putExtra("return-data", true);
            try {
                // Request code 200 is the crop result. A device without the crop activity only
                // logs, and the avatar flow stops here.
                startActivityForResult(intent, 200);
            } catch (ActivityNotFoundException e) {
                Utils.log(e.getMessage());
            }
        }
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            // The cropped bitmap is written to source.jpg so the three scaled copies can be
            // produced from a file path.
            Bitmap myBitmap = data.getParcelableExtra("data");
            source = new File(context.getExternalCacheDir(), "source.jpg");
            FileUtil.saveBitmap(source, myBitmap);
            bigFile = new File(context.getExternalCacheDir(), "big.jpg");
            midFile = new File(context.getExternalCacheDir(), "mid.jpg");
            smallFile = new File(context.getExternalCacheDir(), "small.jpg");
            // Produces the three upload sizes, 180, 50 and 30 pixels square, at quality 100, under
            // fixed names in the external cache.
            Utils.transImage(source.getAbsolutePath(), bigFile.getAbsolutePath(), 180, 180, 100);
            Utils.transImage(source.getAbsolutePath(), midFile.getAbsolutePath(), 50, 50, 100);
            Utils.transImage(source.getAbsolutePath(), smallFile.getAbsolutePath(), 30, 30, 100);
            // The bitmap is recycled only after saveBitmap has written it, so it is no longer
            // needed in memory.
            myBitmap.recycle();
            // Uploads the three files just written; setUserLogo reads them through the bigFile,
            // midFile and smallFile fields.
            setUserLogo();
        }
    }

    /**
     * Posts the three avatar sizes as a multipart request with the user id and request signature.
     * On success it deletes the local files, stores the returned URL on the user, and refreshes
     * the avatar here and on the discovery and home screens.
     */
    private void setUserLogo() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // RequestParams.put with a File throws FileNotFoundException when a file is missing; the
        // error is logged and the request still goes out without that part.
        try {
            params.put("bigimg", bigFile);
            params.put("midlimg", midFile);
            params.put("smallimg", smallFile);
        } catch (Exception e) {
            Utils.log(e.getMessage());
        }
        params.put("verifysignature", Utils.getSignature());
        params.put("uid", App.getCurrentUser().id + "");
        client.post(Conf.URL + Conf.uploadImg, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // All temporary files are removed once the server has answered, and source and
                // take_pic only if they exist, since a gallery pick never creates take_pic.
                bigFile.delete();
                midFile.delete();
                smallFile.delete();
                if (source != null && source.exists()) {
                    source.delete();
                }
                if (take_pic != null && take_pic.exists()) {
                    take_pic.delete();
                }
                Utils.log(response.toString());
                // The response is parsed as BaseUserLogo, whose data is the new avatar URL stored
                // on the cached user.
                Data.BaseUserLogo userLogo = new Gson().fromJson(response.toString(), Data.BaseUserLogo.class);
                App.getCurrentUser().userimg = userLogo.data;
                String imgPath = "";
                if (App.getCurrentUser().userimg != null) {
                    // Same size swap as setData, e.g. ".../50/b.jpg" becomes ".../180/b.jpg" for
                    // the large display.
                    imgPath = App.getCurrentUser().userimg.replace("/50/", "/180/");
                }
                Glide.with(context).load(imgPath)
                        .transform(new CircleTransform(context)).placeholder(R.mipmap.user_logo).error(R.mipmap.user_logo).into(img);
                // Other screens cache the avatar, so they are told to reload it from the updated
                // user.
                DiscoveryFragment.getInstance().setUserLogo();
                HomeFragment.getInstance().setTrueUserlogo();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Sends one profile change to the server. Action 1 carries a username, 2 a gender and 3 a
     * signature, each under its own parameter name. On a status of 2 the cached user is updated
     * and the screen redrawn.
     */
    private void updateInfo(final String content, int action) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", App.getCurrentUser().id + "");
        params.put("action", action + "");
        // Copied to a final local so the anonymous response listener can switch on it.
        final int type = action;
        switch (action) {
            case 1:
                params.put("username", content);
                break;
            case 2:
                params.put("gender", content); // 0男 1女
                break;
            case 3:
                params.put("signature", content);
                break;
        }
        RequestHelper<Base> update = new RequestHelper<>(Conf.updateInfo, params, Base.class, new Response.Listener<Base>() {
            @Override
            public void onResponse(Base response) {
                // Status 2 means success in this app's protocol; any other status shows the
                // server's message.
                if (response.status == 2) {
                    AlertHelper.showToast("修改成功");
                    switch (type) {
                        case 1:
                            App.getCurrentUser().username = content;
                            break;
                        case 2:
                            // Gender travels as text, e.g. "1", and is parsed back to the int code
                            // stored on the user.
                            App.getCurrentUser().gender = Integer.parseInt(content);
                            break;
                        case 3:
                            App.getCurrentUser().signature = content;
                            break;
                    }
                    // Redraw from the updated cache; for gender this locks the radio buttons,
                    // since gender is no longer unset.
                    setData();
                } else {
                    AlertHelper.showToast(response.message);
                }
                // Set after setData, which clears needShow, so the gender dialog is armed again
                // for the next user change.
                needShow = true;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Redraws on network error so the radio selection returns to the cached gender;
                // needShow is then re-armed.
                setData();
                needShow = true;
            }
        });
        App.queue.add(update);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, final int checkedId) {
        // Any id other than male maps to 1, including the -1 that clearCheck reports; needShow is
        // false at that point, so no dialog opens for it.
        final int g = checkedId == R.id.manage_male ? 0 : 1;
        // Only a user-driven change while needShow is true asks for confirmation. The change is
        // not applied immediately; it is sent only if the user confirms.
        if (needShow) {
            new MaterialDialog.Builder(context)
                    .widgetColorRes(R.color.purple)
                    .positiveColorRes(R.color.purple)
                    .negativeColorRes(R.color.purple)
                    .titleColorRes(R.color.purple)
                    .title("提示")
                    .content("确认将性别改为" + (g == 0 ? "男" : "女") + "性吗？")
                    .positiveText("确定")
                    .negativeText("取消")
                    .cancelable(false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            // Sends the chosen code as action 2; the response handler updates the
                            // user and redraws with the new selection.
                            updateInfo(g + "", 2);
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            // Cancelling re-arms the dialog; the selection was already cleared
                            // below, so nothing is sent.
                            needShow = true;
                        }
                    }).show();
            // needShow is cleared before clearCheck so the resulting callback does nothing; the
            // radio stays empty until the server answers or the user picks again.
            needShow = false;
            radioGroup.clearCheck();
        }
    }

    /**
     * Implemented by the host activity; this class sends -3 for the left button and -4 after
     * logout or after unbinding the platform used to log in.
     */
    public interface FragmentListener {
        void callback(int code);
    }


    /**
     * Fetches the server's list of bound third-party accounts for the current user. It resets all
     * three platforms to unbound, then marks each platform found in the list by its platformId:
     * 100 Weibo, 102 QQ, 103 WeChat.
     */
    public void getBind() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", App.getCurrentUser().id + "");
        RequestHelper<Data.BaseThirdAccountInfo> thirdAccountInfoRequestHelper = new RequestHelper<>(Conf.getBindingList, params, Data.BaseThirdAccountInfo.class, new Response.Listener<Data.BaseThirdAccountInfo>() {
            @Override
            public void onResponse(Data.BaseThirdAccountInfo response) {
                // Dismisses the loading dialog that setData opened before calling this method.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (response.status == 2) {
                    // Everything is reset first so a platform missing from the list shows as
                    // unbound even if it was bound before.
                    weibo_bind.setTextColor(getResources().getColor(R.color.purple));
                    qq_bind.setTextColor(getResources().getColor(R.color.purple));
                    weixin_bind.setTextColor(getResources().getColor(R.color.purple));
                    weibo_bind.setText("绑定");
                    weibo = false;
                    qq_bind.setText("绑定");
                    qq = false;
                    weixin_bind.setText("绑定");
                    weixin = false;

                    thirdAccountInfoList.clear();
                    thirdAccountInfoList.addAll(response.data);
                    // If the list holds more than one entry for the same platform, the later entry
                    // wins.
                    for (int i = 0; i < thirdAccountInfoList.size(); i++) {
                        if (thirdAccountInfoList.get(i).platformId == 100) {
                            weiboInfo = thirdAccountInfoList.get(i);
                            weibo_bind.setText("取消");
                            weibo_bind.setTextColor(getResources().getColor(R.color.gray));
                            weibo = true;
                            // The server's screen name is cached in App, so setData shows it on
                            // later redraws without waiting for this request.
                            App.Weiboname = weiboInfo.screenname;
                            weibo_name.setText(App.Weiboname);
                        } else if (thirdAccountInfoList.get(i).platformId == 102) {
                            qqInfo = thirdAccountInfoList.get(i);
                            qq_bind.setText("取消");
                            qq_bind.setTextColor(getResources().getColor(R.color.gray));
                            qq = true;
                            App.QQname = qqInfo.screenname;
                            qq_name.setText(App.QQname);
                        } else if (thirdAccountInfoList.get(i).platformId == 103) {
                            weixinInfo = thirdAccountInfoList.get(i);
                            weixin_bind.setText("取消");
                            weixin_bind.setTextColor(getResources().getColor(R.color.gray));
                            weixin = true;
                            App.Weixinname = weixinInfo.screenname;
                            weixin_name.setText(App.Weixinname);
                        }
                    }
                } else {
                    AlertHelper.showToast(response.message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertHelper.showToast("网络异常");
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        App.queue.add(thirdAccountInfoRequestHelper);
    }

    /**
     * Removes one platform binding identified by its mbuid; type is the platform code 100, 102 or
     * 103. It has no error listener, so a network failure shows nothing.
     */
    private void unbind(String mbuid, final int type) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", App.getCurrentUser().id + "");
        params.put("mbuid", mbuid);

        RequestHelper<Base> unbind = new RequestHelper<>(Conf.unbindingConnect, params, Base.class, new Response.Listener<Base>() {
            @Override
            public void onResponse(Base response) {
                if (response.status == 2) {
                    if (type == 100) {
                        weibo_bind.setText("绑定");
                        weibo_bind.setTextColor(getResources().getColor(R.color.purple));
                        weibo = false;
                        App.Weiboname = "";
                    } else if (type == 102) {
                        qq_bind.setText("绑定");
                        qq_bind.setTextColor(getResources().getColor(R.color.purple));
                        qq = false;
                        App.QQname = "";
                    } else if (type == 103) {
                        weixin_bind.setText("绑定");
                        weixin_bind.setTextColor(getResources().getColor(R.color.purple));
                        weixin = false;
                        App.Weixinname = "";
                    }
                    setData();
                    // When the platform being unbound is the one used to log in, the user is
                    // logged out as on the logout button, with needShow cleared before clearCheck
                    // and the host told with -4.
                    if (App.loginType == type) {
                        App.setUser(null);
                        HomeFragment.getInstance().setUserLogo();
                        SharedPrefHelper.putString("autoLogin", "0");
                        needShow = false;
                        radioGroup.clearCheck();
                        listener.callback(-4);
                    }
                } else {
                    AlertHelper.showToast(response.message);
                }
            }
        }, null);
        App.queue.add(unbind);
    }

    /**
     * Sends the bind request for platform code type with the authorization fields gathered by the
     * OAuth callbacks. On success it marks that platform bound and records its mbuid for a later
     * unbind.
     */
    private void thirdLogin(final int type) {
        // A new loading dialog is opened only if none is showing, since the WeChat path arrives
        // with getUnionid's dialog still open.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new LoadingDialog(context);
            dialog.show();
        }
        Map<String, String> params = new HashMap<>();
        params.put("uid", App.getCurrentUser().id + "");
        params.put("thirdtype", type + "");
        // These fields belong to the fragment; each authorization starts them afresh, so none of
        // another platform's values goes with this one. Null and empty values are left out.
        if (mbuid != null && !"".equals(mbuid)) {
            params.put("mbuid", mbuid);
        }
        if (accesstoken != null && !"".equals(accesstoken)) {
            params.put("accesstoken", accesstoken);
        }
        if (screenname != null && !"".equals(screenname)) {
            params.put("screenname", screenname);
        }
        if (imageurl != null && !"".equals(imageurl)) {
            params.put("imageurl", imageurl);
        }
        if (expiresin != null && !"".equals(expiresin)) {
            params.put("expiresin", expiresin);
        }
        if (verified != null && !"".equals(verified)) {
            params.put("verified", verified);
        }
        if (descinfo != null && !"".equals(descinfo)) {
            params.put("descinfo", descinfo);
        }
        if (gender != null && !"".equals(gender)) {
            params.put("gender", gender);
        }
        if (refreshtoken != null && !"".equals(refreshtoken)) {
            params.put("refreshtoken", refreshtoken);
        }
        if (unionid != null && !"".equals(unionid)) {
            params.put("unionid", unionid);
        }

        // The listener reads the shared mbuid field when the response arrives, so it uses whatever
        // the latest authorization stored.
        RequestHelper<Base> userRequestHelper = new RequestHelper<>(Conf.bindingConnect, params, Base.class, new Response.Listener<Base>() {
            @Override
            public void onResponse(Base response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (response.status == 2) {
                    if (type == 100) {
                        weibo_bind.setText("取消");
                        weibo_bind.setTextColor(getResources().getColor(R.color.gray));
                        weibo = true;
                        // A minimal record holding only the mbuid, enough for the unbind buttons
                        // until the next getBind replaces it with the server's full record.
                        weiboInfo = new Data.ThirdAccountInfo();
                        weiboInfo.mbuid = mbuid;
                    } else if (type == 102) {
                        qq_bind.setText("取消");
                        qq_bind.setTextColor(getResources().getColor(R.color.gray));
                        qq = true;
                        qqInfo = new Data.ThirdAccountInfo();
                        qqInfo.mbuid = mbuid;
                    } else if (type == 103) {
                        weixin_bind.setText("取消");
                        weixin_bind.setTextColor(getResources().getColor(R.color.gray));
                        weixin = true;
                        weixinInfo = new Data.ThirdAccountInfo();
                        weixinInfo.mbuid = mbuid;
                    }

                    // The displayed platform name is set to the app's username for now; the
                    // getBind triggered by setData below replaces it with the server's screen
                    // name.
                    if (type == 102) {
                        App.QQname = App.getCurrentUser().username;
                    } else if (type == 103) {
                        App.Weixinname = App.getCurrentUser().username;
                    } else if (type == 100) {
                        App.Weiboname = App.getCurrentUser().username;
                    }
                    // Redraws, which also reloads the binding list from the server.
                    setData();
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
                Utils.log(error.getMessage());
                AlertHelper.showToast("网络异常");
            }
        });
        App.queue.add(userRequestHelper);
    }


    /**
     * 初始化各个平台
     */
    private void initThird() {
        // Registering the handler is what makes SHARE_MEDIA.QQ usable in doOauthVerify and
        // getPlatformInfo.
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(context, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        qqSsoHandler.addToSocialSDK();

        // The Sina handler is also the one onActivityResult finds by request code when the Weibo
        // SSO result returns.
        mController.getConfig().setSsoHandler(new SinaSsoHandler());

        // Registers WeChat so SHARE_MEDIA.WEIXIN authorization can start.
        UMWXHandler wxHandler = new UMWXHandler(context, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        wxHandler.addToSocialSDK();
    }

    /**
     * Asks the server whether the phone binding may be shown; it is called only from setData when
     * a phone number is present, and it has no error listener.
     */
    private void checkPhone() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", App.getCurrentUser().id + "");
        RequestHelper<Data.BasePhoneInfo> phoneInfoRequestHelper = new RequestHelper<>(Conf.checkPhone, params, Data.BasePhoneInfo.class, new Response.Listener<Data.BasePhoneInfo>() {
            @Override
            public void onResponse(Data.BasePhoneInfo response) {
                if (response.status == 2) {
                    // A flag of 0 keeps the unbind button hidden; any other value shows it,
                    // letting the user unbind the phone.
                    if (response.data.flag == 0) {
                        bind_phone.setVisibility(View.GONE);
                    } else {
                        bind_phone.setVisibility(View.VISIBLE);
                    }
                } else {
                    AlertHelper.showToast(response.message);
                }
            }
        }, null);
        App.queue.add(phoneInfoRequestHelper);
    }

    /**
     * Sends the current uid and phone number to the unbind endpoint; on success the screen and the
     * cached user return to the no-phone state.
     */
    private void unBindPhone() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", App.getCurrentUser().id + "");
        params.put("phonenumber", App.getCurrentUser().phonenumber);
        RequestHelper<Base> phoneInfoRequestHelper = new RequestHelper<>(Conf.unbindPhone, params, Base.class, new Response.Listener<Base>() {
            @Override
            public void onResponse(Base response) {
                // Mirrors the no-phone branch of setData, except for the button's visibility.
                // Clearing phonenumber makes the next setData treat the user as having no phone.
                if (response.status == 2) {
                    phone.setText("手机号");
                    bind_phone.setText("绑定");
                    bind_phone.setTextColor(context.getResources().getColor(R.color.purple));
                    changePwd.setVisibility(View.GONE);
                    binded = false;
                    App.getCurrentUser().phonenumber = "";
                } else {
                    AlertHelper.showToast(response.message);
                }
            }
        }, null);
        App.queue.add(phoneInfoRequestHelper);
    }

    /**
     * Reads the user's verification status and opens the matching screen, caching the status on
     * the user as authtype.
     */
    private void checkAuth() {
        dialog = new LoadingDialog(context);
        dialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("uid", App.getCurrentUser().id + "");
        RequestHelper<Data.BaseAuth> authRequestHelper = new RequestHelper<>(Conf.checkAuth, params, Data.BaseAuth.class, new Response.Listener<Data.BaseAuth>() {
            @Override
            public void onResponse(Data.BaseAuth response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A response without data is treated as never submitted, status 0.
                if (response.data == null) {
                    App.getCurrentUser().authtype = 0;
                } else {
                    App.getCurrentUser().authtype = response.data.authstatus;
                }

                // -1 means review is in progress and only a toast is shown; 0 or -2 opens the
                // submission screen; any other value opens the alert dialog for this user id.
                if (App.getCurrentUser().authtype == -1) {
                    AlertHelper.showToast("您的认证信息正在审核中");
                } else if (App.getCurrentUser().authtype == 0 || App.getCurrentUser().authtype == -2) {
                    startActivity(new Intent(context, ApproveActivity.class));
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
        App.queue.add(authRequestHelper);
    }

    /**
     * @param openid      微信登录成功后返回的openid
     * @param accesstoken 微信登录成功后返回的accesstoken
     */
    private void getUnionid(String openid, String accesstoken) {
        // Opens its own loading dialog, which stays open through thirdLogin(103), because
        // thirdLogin reuses a showing dialog and dismisses it on its response.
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
                    // getString throws when the response has no unionid, so the exception is
                    // logged and the bind request is not sent.
                    unionid = response.getString("unionid");
                    thirdLogin(103);
                } catch (Exception e) {
                    Utils.log(e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                AlertHelper.showToast("请求失败");
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }
}
