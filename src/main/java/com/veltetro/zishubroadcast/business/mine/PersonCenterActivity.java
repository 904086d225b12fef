/*
 * Shows another user's profile. onCreate binds the views, reads the viewed user's id ("tId") from
 * the launching intent, shows a loading dialog and queues one profile request on App.queue. The
 * reply fills the header, the counters, the gender labels, the follow button, the subscribe button
 * and the verification badge, and is kept in tUser. centerClick and the follow and subscribe
 * requests later read and update tUser, so those actions wait until the profile has loaded. When
 * the server answers status 2, a follow or subscribe request flips the matching flag in tUser and
 * restyles its button, so the next tap sends the opposite action.
 */
package com.veltetro.zishubroadcast.business.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.login.LoginActivity;
import com.veltetro.zishubroadcast.business.mine.approve.ApproveAlertDialog;
import com.veltetro.zishubroadcast.entity.Base;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.util.CircleTransform;
import com.veltetro.zishubroadcast.view.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Des:个人中心页面
 */
public class PersonCenterActivity extends AppCompatActivity {

    Context context = this;
    /**
     * Id of the viewed profile. It is 0 when the intent has no "tId" extra, and it is still sent
     * as targetuid and passed on to the list screens.
     */
    long tId;
    ImageView img, level;
    TextView name, title, gender, signature, fans, care, doCare, shuBi, myArticle, myPoint, myPointCount, myArticleCount, sub;
    /**
     * Profile from the last successful load. It stays null until a status-2 reply arrives, and
     * centerClick refuses most taps while it is null.
     */
    Data.Mine tUser;
    /**
     * Shown in onCreate and dismissed by whichever listener of the profile request runs, success
     * or network error.
     */
    LoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_center);

        // initView must run before getUserData, because it reads tId and binds every view that the
        // reply handler writes into.
        initView();
        dialog = new LoadingDialog(context);
        dialog.show();
        getUserData();
    }

    private void initView() {
        tId = getIntent().getLongExtra("tId", 0);
        img = (ImageView) findViewById(R.id.center_img);
        level = (ImageView) findViewById(R.id.center_level);
        name = (TextView) findViewById(R.id.center_name);
        title = (TextView) findViewById(R.id.title);
        gender = (TextView) findViewById(R.id.center_gender);
        signature = (TextView) findViewById(R.id.center_signature);
        fans = (TextView) findViewById(R.id.center_fans);
        care = (TextView) findViewById(R.id.center_care);
        doCare = (TextView) findViewById(R.id.center_do_care);
        shuBi = (TextView) findViewById(R.id.shu_bi);
        myArticle = (TextView) findViewById(R.id.center_my_article);
        myPoint = (TextView) findViewById(R.id.center_my_opinion);
        myPointCount = (TextView) findViewById(R.id.center_opinion_count);
        myArticleCount = (TextView) findViewById(R.id.center_article_count);
        sub = (TextView) findViewById(R.id.center_sub);
    }

    public void centerClick(View view) {
        // The buttons of the profile wait for it to load; following and subscribing need a login.
        int id = view.getId();
        // Back and the badge work before loading, because they use only finish() or tId; every
        // other button reads tUser.
        if (tUser == null && id != R.id.left && id != R.id.center_level) {
            AlertHelper.showToast("等待数据加载");
            return;
        }
        if (!App.isLogin() && (id == R.id.center_do_care || id == R.id.center_sub)) {
            AlertHelper.showToast("请先登录");
            startActivity(new Intent(context, LoginActivity.class));
            return;
        }
        switch (view.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.center_level:
                // The badge passes only tId, which is why it can open while tUser is still null.
                new ApproveAlertDialog(context, tId).show();
                break;
            case R.id.center_do_care:
                // isfans 1 means already following, so the tap sends action 0 (unfollow); any
                // other value sends action 1 (follow).
                if (tUser.isfans == 1) {
                    doCare(0);
                } else {
                    doCare(1);
                }
                break;
            case R.id.center_article:
                // The article list gets the id under "tId" with type 4, while the opinion list
                // below gets it under "targetuid" with type 3.
                Intent intent = new Intent(context, SimpleListActivity.class);
                intent.putExtra("tId", tId);
                intent.putExtra("type", 4);
                intent.putExtra("title", tUser.username + "的文章");
                startActivity(intent);
                break;
            case R.id.center_opinion:
                Intent intent2 = new Intent(context, EditableListActivity.class);
                intent2.putExtra("targetuid", tId);
                intent2.putExtra("type", 3);
                intent2.putExtra("title", tUser.username + "的观点");
                startActivity(intent2);
                break;
            case R.id.center_sub:
                // istake 0 leads to a subscribe request; any other value, including 1, leads to a
                // cancel request.
                subscription(tUser.istake == 0 ? true : false);
                break;

        }
    }


    /**
     * 获取用户信息
     */
    private void getUserData() {

        Map<String, String> params = new HashMap();
        // uid is the signed-in user (left out when nobody is signed in) and targetuid is the
        // viewed profile. Both are sent as decimal strings.
        if (App.isLogin()) params.put("uid", "" + App.getCurrentUser().id);
        params.put("targetuid", "" + tId);
        RequestHelper<Data.BaseMine> userRequestHelper = new RequestHelper<Data.BaseMine>(Conf.getTargetUser, params, Data.BaseMine.class, new Response.Listener<Data.BaseMine>() {
            @Override
            public void onResponse(Data.BaseMine response) {
                // Dismissed before the status is checked, so the spinner goes away on a failed
                // status as well as on success.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Only status 2 counts as success. Any other status shows the server's message and
                // leaves tUser null, so the buttons keep asking the user to wait.
                if (response.status == 2) {
                    tUser = response.data;
                    if (tUser.userimg != null && !"".equals(tUser.userimg)) {
                        // Swaps the size segment of the avatar URL, so ".../50/a.jpg" becomes
                        // ".../180/a.jpg". A URL without "/50/" loads unchanged, and a null or
                        // empty URL skips loading, leaving the view as it was.
                        String imgPath = tUser.userimg.replace("/50/", "/180/");
                        Glide.with(context).load(imgPath).transform(new CircleTransform(context)).crossFade().placeholder(R.mipmap.user_logo).error(R.mipmap.user_logo).into(img);
                    }
                    name.setText(tUser.username);
                    title.setText(tUser.username);
                    signature.setText(tUser.signature);
                    fans.setText("" + tUser.fanscount);
                    care.setText("" + tUser.carecount);
                    myArticleCount.setText(tUser.articlecount + "篇");
                    myPointCount.setText(tUser.pointcount + "条");
                    // gender 1 shows female and switches both list labels to the feminine pronoun.
                    // Every other value shows male and leaves the labels as they were.
                    if (tUser.gender == 1) {
                        gender.setText("女");
                        myArticle.setText("她的文章");
                        myPoint.setText("她的观点");
                    } else {
                        gender.setText("男");
                    }
                    // Only the following state restyles the follow button here. Otherwise the
                    // button keeps the background it already had.
                    if (tUser.isfans == 1) {
                        doCare.setBackgroundResource(R.mipmap.undo_care);
                    }

                    // istake values other than 0 and 1 leave the subscribe button's text and style
                    // untouched.
                    if (tUser.istake == 1) {
                        sub.setText("取消订阅");
                        sub.setTextColor(getResources().getColor(android.R.color.darker_gray));
                        sub.setBackgroundResource(R.drawable.shape_grayborder_dark);
                    } else if (tUser.istake == 0) {
                        sub.setText("订阅");
                        sub.setTextColor(getResources().getColor(android.R.color.white));
                        sub.setBackgroundResource(R.drawable.shape_round_purple);
                    }

                    // Subscribe shows only for authtype 2 or higher. For example, authtype 1 gets
                    // the v1 badge but no subscribe button, while authtype 3 gets the v3 badge and
                    // the button. Values outside 1 to 3 get the v0 badge.
                    if (tUser.authtype < 2) {
                        sub.setVisibility(View.GONE);
                    } else {
                        sub.setVisibility(View.VISIBLE);
                    }

                    if (tUser.authtype == 1) {
                        level.setImageResource(R.mipmap.v1);
                    } else if (tUser.authtype == 2) {
                        level.setImageResource(R.mipmap.v2);
                    } else if (tUser.authtype == 3) {
                        level.setImageResource(R.mipmap.v3);
                    } else {
                        level.setImageResource(R.mipmap.v0);
                    }

                } else {
                    AlertHelper.showToast(response.message);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // After a network error tUser stays null, so the page shows its views unfilled and
                // refuses the data-dependent taps.
                AlertHelper.showToast("网络异常");
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        // The request runs asynchronously, and its listeners fire later on the main thread, as
        // Volley delivers them.
        App.queue.add(userRequestHelper);
    }


    /**
     * 处理关注
     */
    private void doCare(final int action) {
        // action 1 follows and 0 unfollows. centerClick only reaches this after its login check,
        // so getCurrentUser is used without a null test.
        Map<String, String> params = new HashMap();
        params.put("uid", "" + App.getCurrentUser().id);
        params.put("targetuid", "" + tId);
        params.put("action", "" + action);
        RequestHelper<Base> careRequestHelper = new RequestHelper<Base>(Conf.doCare, params, Base.class, new Response.Listener<Base>() {
            @Override
            public void onResponse(Base response) {
                // On success only the local flag and the button background change, and no reload
                // is made. On any other status the server's message is shown and nothing changes.
                if (response.status == 2) {
                    if (action == 0) {
                        tUser.isfans = 0;
                        AlertHelper.showToast("已取消关注");
                        doCare.setBackgroundResource(R.mipmap.do_care);

                    } else {
                        tUser.isfans = 1;
                        AlertHelper.showToast("关注成功");
                        doCare.setBackgroundResource(R.mipmap.undo_care);

                    }
                } else {
                    AlertHelper.showToast(response.message);
                }
            }
        }, null);
        App.queue.add(careRequestHelper);
    }


    /**
     * 订阅  true 订阅  false 取消订阅
     */
    private void subscription(final boolean needSub) {
        Map<String, String> params = new HashMap();
        params.put("uid", "" + App.getCurrentUser().id);
        // mediaid is taken from the loaded profile's id, not from tId, so this needs tUser to be
        // present, which centerClick ensures.
        params.put("mediaid", "" + tUser.id);
        // needSub picks the endpoint. Both endpoints get the same two parameters.
        String s = needSub ? Conf.doSubscription : Conf.cancelSubscription;
        RequestHelper<Base> doSub = new RequestHelper<Base>(s, params, Base.class, new Response.Listener<Base>() {
            @Override
            public void onResponse(Base response) {
                if (response.status == 2) {
                    // The final needSub is captured, so the reply updates istake to match the
                    // request that was sent, and the next tap then sends the opposite one.
                    if (needSub) {
                        AlertHelper.showToast("订阅成功");
                        tUser.istake = 1;
                        sub.setText("取消订阅");
                        sub.setTextColor(getResources().getColor(android.R.color.darker_gray));
                        sub.setBackgroundResource(R.drawable.shape_grayborder_dark);

                    } else {
                        tUser.istake = 0;
                        AlertHelper.showToast("取消订阅");
                        sub.setText("订阅");
                        sub.setTextColor(getResources().getColor(android.R.color.white));
                        sub.setBackgroundResource(R.drawable.shape_round_purple);
                    }

                } else {
                    AlertHelper.showToast(response.message);
                }
            }
        }, null);
        App.queue.add(doSub);
    }

}
