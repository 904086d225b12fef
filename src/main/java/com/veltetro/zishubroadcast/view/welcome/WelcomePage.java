/*
 * Entry activity. On first launch it requests guide images from Conf.guidePage and pages through
 * them; if the request errors, returns a status other than 2, or yields fewer than three images,
 * it shows SplashFragment instead, and later launches go straight to the splash. Separately,
 * onCreate may replay a stored login (password or third-party, chosen by "loginType"), post one
 * pushed item as a notification once per Utils.getSignature() value, and start an offline download
 * on Wi-Fi. Every request is a RequestHelper added to App.queue, and successful callbacks write
 * their results into App. Selecting the third guide page queues a delayed message that opens
 * MainActivity.
 */
package com.veltetro.zishubroadcast.view.welcome;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.MainActivity;
import com.veltetro.zishubroadcast.business.broadcast.InfoDetailActivity;
import com.veltetro.zishubroadcast.business.common.ActionLog;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.OfflineDownload;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.util.SharedPrefHelper;
import com.veltetro.zishubroadcast.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WelcomePage extends FragmentActivity implements ViewPager.OnPageChangeListener{
    /**
     * Captured at construction so the anonymous network callbacks can build intents and
     * notifications from this activity.
     */
    Context context = this;
    View blank;
    ViewPager vp;
    FragmentManager fm;
    FragmentTransaction ft;
    /**
     * Replaced by the server's list in getGuideImg before initGuide reads it; it stays empty on
     * the splash path.
     */
    List<String> picList = new ArrayList<>();
    /**
     * Message 0 is sent only from onPageSelected; it opens MainActivity and closes this screen.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    startActivity(new Intent(WelcomePage.this, MainActivity.class));
                    finish();
                    break;
            }
            return false;
        }
    });
    /**
     * These fields hold credentials copied by login() and thirdLogin(); the third-party success
     * callback reads thirdtype later.
     */
    String _phone;
    String _pwd;
    String autoLogin;
    String thirdtype;
    String mbuid;
    String accesstoken;
    String screenname;
    String imageurl;
    String expiresin;
    String gender;
    String verified;
    String descinfo;
    String refreshtoken ;
    String unionid ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_page);
        fm = getSupportFragmentManager();
        // blank is looked up only on the first-launch path, which is the only path that builds the
        // pager and so reaches onPageSelected.
        if(App.isIsFirst()){
            blank = findViewById(R.id.blank);
            getGuideImg();
        }else{
            initSplash();
        }
        // The flag is read through SharedPrefHelper's decoding. loginType 0, which is also the
        // default when unset, selects phone and password login; any other value selects
        // third-party login.
        boolean auto = "1".equals(SharedPrefHelper.getString("autoLogin"));
        if(auto){
            if(App.sharedPreferences.getInt("loginType",0)==0){
                login();
            }else{
                thirdLogin();
            }
        }

        String key = App.sharedPreferences.getString("keyset","");
        // "keyset" records the signature for which a push was last requested, so this runs once
        // per distinct signature while the "push" preference is on (default true). The new
        // signature is stored at once, before the request completes.
        if(!key.equals(Utils.getSignature())&&App.sharedPreferences.getBoolean("push", true)){
            setNotification();
            App.sharedPreferences.edit().putString("keyset", Utils.getSignature()).commit();
        }
        // Offline download needs both a Wi-Fi connection and the "autoDownload" preference, which
        // defaults to false.
        if(Utils.isWifiConnected(context)&&App.sharedPreferences.getBoolean("autoDownload", false)){
            OfflineDownload offlineDownload = new OfflineDownload(context);
            offlineDownload.downloadList();
        }
    }

    private void initSplash(){
        // replace swaps out whatever fragment currently fills welcom_content.
        ft = fm.beginTransaction();
        ft.replace(R.id.welcom_content, new SplashFragment());
        ft.commit();
    }

    private void initGuide(){
        vp = (ViewPager) findViewById(R.id.welcome_pager);
        List<Fragment> list = new ArrayList<>();
        // One GuideFragment per image URL, in server order, so page index matches the list index.
        for (int i = 0; i < picList.size(); i++) {
            list.add(GuideFragment.newInstance(picList.get(i)));
        }
        MyPagerAdapter adapter = new MyPagerAdapter(fm,list);
        vp.setAdapter(adapter);
        vp.setOnPageChangeListener(this);
    }

    class MyPagerAdapter extends FragmentPagerAdapter{
        List<Fragment> list;
        public MyPagerAdapter(FragmentManager fm, List<Fragment> list) {
            super(fm);
            this.list = list;
        }

        @Override
        public Fragment getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Page 2 is the third page, and the guide always has at least three because getGuideImg
        // requires more than two images. Each time page 2 is selected, another delayed message is
        // queued.
        if(position==2){
            blank.setClickable(true);
            handler.sendEmptyMessageDelayed(0, 1500);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void getGuideImg(){
        RequestHelper<Data.BaseWelcomeImg> getImg = new RequestHelper<Data.BaseWelcomeImg>(Conf.guidePage, new HashMap<String, String>(), Data.BaseWelcomeImg.class, new Response.Listener<Data.BaseWelcomeImg>() {
            @Override
            public void onResponse(Data.BaseWelcomeImg response) {
                // Status 2 is treated as success here, as in the other response handlers.
                if(response.status==2){
                    // Three or more images show the guide, e.g. 3 pages; two or fewer, or a null
                    // list, fall back to the splash.
                    if(response.data!=null&&response.data.size()>2){
                        picList = response.data;
                        initGuide();
                    }else{
                        initSplash();
                    }
                }else{
                    initSplash();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                initSplash();
            }
        });
        App.queue.add(getImg);
    }

    private void login(){
        // Values are decoded by SharedPrefHelper; an unset key reads back as "", which the checks
        // below treat as missing.
        _phone = SharedPrefHelper.getString("phone");
        _pwd = SharedPrefHelper.getString("pwd");
        autoLogin = SharedPrefHelper.getString("autoLogin");
        if("1".equals(autoLogin)){
            if(!"".equals(_phone)&&!"".equals(_pwd)){
                Map<String, String> params = new HashMap<>();
                params.put("loginname",_phone);
                // The stored plain password is sent as its Utils.md5 hash.
                params.put("pwd", Utils.md5(_pwd));
                RequestHelper<Data.BaseUser> login = new RequestHelper<Data.BaseUser>(Conf.login,
                        params,
                        Data.BaseUser.class,
                        new Response.Listener<Data.BaseUser>() {
                            @Override
                            public void onResponse(Data.BaseUser response) {
                                // On success the user is stored in App; any other status and any
                                // network error are ignored without feedback.
                                if(response.status==2){
                                    Data.User user = response.data;
                                    App.setUser(user);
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
    }

    private void thirdLogin(){
        // The third-party profile is stored as plain JSON under "thirdUser", not through
        // SharedPrefHelper's encoding.
        String temp = App.sharedPreferences.getString("thirdUser","");
        Data.ThirdUser thirdUser = new Gson().fromJson(temp, Data.ThirdUser.class);
        thirdtype = thirdUser.thirdtype;
        mbuid = thirdUser.mbuid;
        accesstoken = thirdUser.accesstoken;
        screenname = thirdUser.screenname;
        imageurl = thirdUser.imageurl;
        expiresin = thirdUser.expiresin;
        gender = thirdUser.gender;
        verified = thirdUser.verified;
        descinfo = thirdUser.descinfo;
        refreshtoken = thirdUser.refreshtoken;
        unionid = thirdUser.unionid;
        // thirdtype is always put, even when null; each remaining field is added only when it is
        // non-null and non-empty.
        Map<String, String> params = new HashMap<>();
        params.put("thirdtype", thirdtype);
        if(mbuid!=null && !"".equals(mbuid)) {
            params.put("mbuid", mbuid);
        }
        if(accesstoken!=null && !"".equals(accesstoken)) {
            params.put("accesstoken", accesstoken);
        }
        if(screenname!=null && !"".equals(screenname)) {
            params.put("screenname", screenname);
        }
        if(imageurl!=null && !"".equals(imageurl)) {
            params.put("imageurl", imageurl);
        }
        if(expiresin!=null && !"".equals(expiresin)) {
            params.put("expiresin", expiresin);
        }

        if(verified!=null && !"".equals(verified)) {
            params.put("verified", verified);
        }
        if(descinfo!=null && !"".equals(descinfo)) {
            params.put("descinfo", descinfo);
        }
        if(gender!=null && !"".equals(gender)) {
            params.put("gender", gender);
        }
        if(refreshtoken!=null && !"".equals(refreshtoken)) {
            params.put("refreshtoken", refreshtoken);
        }
        if(unionid!=null && !"".equals(unionid)) {
            params.put("unionid", unionid);
        }
        RequestHelper<Data.BaseUser> userRequestHelper = new RequestHelper<Data.BaseUser>(Conf.thirdLogin,
                params,
                Data.BaseUser.class,
                new Response.Listener<Data.BaseUser>() {
                    @Override
                    public void onResponse(Data.BaseUser response) {
                        if (response.status == 2) {
                            // thirdtype is parsed as an integer; 102, 103 and 100 choose whether
                            // the returned username goes to App.QQname, App.Weixinname or
                            // App.Weiboname, and other values set none of them.
                            App.loginType = Integer.parseInt(thirdtype);
                            App.setUser(response.data);
                            if(App.loginType == 102){
                                App.QQname = App.getCurrentUser().username;
                            }else if(App.loginType == 103){
                                App.Weixinname = App.getCurrentUser().username;
                            }else if(App.loginType == 100){
                                App.Weiboname = App.getCurrentUser().username;
                            }
                        } else {
                            // A failed third-party login shows the server's message as a toast,
                            // while network errors are only logged.
                            AlertHelper.showToast(response.message);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.log(error.getMessage());
            }
        });
        App.queue.add(userRequestHelper);
    }

    private void setNotification(){
        Map<String, String> params = new HashMap<>();
        // The request sends no parameters; only the first item of a non-empty result is used.
        RequestHelper<Data.BaseInfo> infoRequestHelper = new RequestHelper<>(Conf.getPush,
                params,
                Data.BaseInfo.class,
                new Response.Listener<Data.BaseInfo>() {
                    @Override
                    public void onResponse(Data.BaseInfo response) {
                        if (response.status == 2 && response.data != null &&response.data.size()>0) {
                            Data.Info info = response.data.get(0);
                            //点击通知打开资讯详情
                            Intent intent = new Intent(context, InfoDetailActivity.class);
                            // InfoDetailActivity receives the item's id as "fid" and its image URL
                            // as "img".
                            intent.putExtra("fid", info.id);
                            intent.putExtra("img", info.imgurl);
                            // With request code 0 and FLAG_UPDATE_CURRENT, a later call reuses the
                            // same PendingIntent and replaces its extras with the newer item's.
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            Notification notification = new Notification.Builder(context).setSmallIcon(R.mipmap.logo)
                                    .setTicker(info.title).setWhen(System.currentTimeMillis())
                                    .setContentTitle("紫数").setContentText(info.title).setContentIntent(pendingIntent).build();
                            // Assigning flags overwrites any flags the builder set;
                            // FLAG_AUTO_CANCEL removes the notification when it is tapped.
                            notification.flags = Notification.FLAG_AUTO_CANCEL;
                            // The fixed id 1 makes each new push replace the one already shown.
                            mNotificationManager.notify(1, notification);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        App.queue.add(infoRequestHelper);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A new Handler posts action log 1180 two seconds after destruction, still using this
        // activity as the context.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new ActionLog(context).actionLog(1180);
            }
        },2000);
    }
}
