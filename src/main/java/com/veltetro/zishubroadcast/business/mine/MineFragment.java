/*
 * Shows the signed-in user's profile page. onCreateView binds the views and routes their clicks to
 * onClick, and when a user is logged in, getData fetches the profile and fills the header and the
 * count rows. onClick does one of three things: it reports to the host activity through
 * FragmentListener codes, opens a list screen with an Intent that carries a type number and a
 * title, or calls checkAuth. checkAuth refreshes the user's authorisation status from the server
 * before deciding whether to open the editor. Both network calls go through RequestHelper on the
 * shared App.queue and share the dialog field, which their response and error handlers dismiss if
 * it is showing.
 */
package com.veltetro.zishubroadcast.business.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.common.EditingActivity;
import com.veltetro.zishubroadcast.business.mine.approve.ApproveActivity;
import com.veltetro.zishubroadcast.business.mine.approve.ApproveAlertDialog;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.util.CircleTransform;
import com.veltetro.zishubroadcast.util.Utils;
import com.veltetro.zishubroadcast.view.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

public class MineFragment extends Fragment implements View.OnClickListener {
    /**
     * Shared instance handed out by getInstance, so one fragment object is reused for the whole
     * process.
     */
    private static MineFragment mineFragment;

    ImageView left, img;
    TextView right;

    ImageView level;
    TextView name, gender, signature;
    TextView fans, care, shuBi;
    TextView article_count, point_count, collection_count, msg_count, subscribe_count;
    LinearLayout careLayout, fansLayout;
    LinearLayout article, point, collection, msg, subscribe;

    Context context;
    LoadingDialog dialog;
    FragmentListener listener;

    Data.Mine mine;

    public MineFragment() {
    }

    /**
     * Creates the fragment lazily on the first call and returns that same object afterwards, so
     * fields such as mine and dialog persist between uses.
     */
    public static MineFragment getInstance() {
        if (mineFragment == null)
            mineFragment = new MineFragment();
        return mineFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement FragmentListener, because onClick calls
            // listener.callback for the left button and the avatar; a failed cast is caught here
            // and only logged.
            listener = (FragmentListener) activity;
        } catch (Exception e) {
            Utils.log("必须继承");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Context is captured before initView and getData because the request callbacks, Glide and
        // every Intent built in onClick use it.
        context = getActivity();
        View v = inflater.inflate(R.layout.fragment_mine, container, false);
        initView(v);
        // The first display fetches without a loading dialog; getData(true) is the variant that
        // also shows one.
        if (App.isLogin())
            getData(false);
        return v;
    }

    private void initView(View v) {
        left = v.findViewById(R.id.left);
        right = v.findViewById(R.id.right);
        img = v.findViewById(R.id.mine_img);
        level = v.findViewById(R.id.mine_level);
        name = v.findViewById(R.id.mine_name);
        gender = v.findViewById(R.id.mine_gender);
        signature = v.findViewById(R.id.mine_signature);

        fans = v.findViewById(R.id.mine_fans);
        fansLayout = v.findViewById(R.id.mine_fans_layout);
        careLayout = v.findViewById(R.id.mine_care_layout);
        care = v.findViewById(R.id.mine_care);
        shuBi = v.findViewById(R.id.shu_bi);

        article_count = v.findViewById(R.id.mine_article_count);
        point_count = v.findViewById(R.id.mine_opinion_count);
        collection_count = v.findViewById(R.id.mine_collection_count);
        msg_count = v.findViewById(R.id.mine_msg_count);
        subscribe_count = v.findViewById(R.id.mine_subscribe_count);

        article = v.findViewById(R.id.mine_article);
        point = v.findViewById(R.id.mine_opinion);
        collection = v.findViewById(R.id.mine_collection);
        msg = v.findViewById(R.id.mine_msg);
        subscribe = v.findViewById(R.id.mine_subscribe);

        // Listeners go on the enclosing layouts rather than on the count TextViews, so a tap
        // anywhere in a row is handled.
        fansLayout.setOnClickListener(this);
        careLayout.setOnClickListener(this);

        article.setOnClickListener(this);
        point.setOnClickListener(this);
        collection.setOnClickListener(this);
        msg.setOnClickListener(this);
        subscribe.setOnClickListener(this);

        left.setOnClickListener(this);
        right.setOnClickListener(this);

        img.setOnClickListener(this);
        level.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A type number is only meaningful together with its target class; for example, 1 is sent
        // both to SimpleListActivity for follows and to EditableListActivity for opinions.
        switch (v.getId()) {
            case R.id.left:
                // The only codes this fragment sends to the host are -1 for the left button and -2
                // for the avatar.
                listener.callback(-1);
                break;
            case R.id.right:
                // Only authorised media accounts may open the editor
                checkAuth();
                break;
            case R.id.mine_img:
                listener.callback(-2);
                break;
            case R.id.mine_level:
                // This dereferences App.getCurrentUser(), so tapping the level icon assumes a
                // logged-in user.
                ApproveAlertDialog dialog = new ApproveAlertDialog(context,App.getCurrentUser().id);
                dialog.show();
                break;
            case R.id.mine_fans_layout:
                Intent intent0 = new Intent(context, SimpleListActivity.class);
                intent0.putExtra("type", 0);
                intent0.putExtra("title", "我的粉丝");
                startActivity(intent0);
                break;
            case R.id.mine_care_layout:
                Intent intent1 = new Intent(context, SimpleListActivity.class);
                intent1.putExtra("type", 1);
                intent1.putExtra("title", "我的关注");
                startActivity(intent1);
                break;
            case R.id.mine_article:
                Intent intent2 = new Intent(context, SimpleListActivity.class);
                intent2.putExtra("type", 3);
                intent2.putExtra("title", "我的文章");
                startActivity(intent2);
                break;
            case R.id.mine_opinion:
                Intent intent3 = new Intent(context, EditableListActivity.class);
                intent3.putExtra("type", 1);
                intent3.putExtra("title", "我的观点");
                startActivity(intent3);
                break;
            case R.id.mine_collection:
                Intent intent4 = new Intent(context, EditableListActivity.class);
                intent4.putExtra("type", 2);
                intent4.putExtra("title", "我的收藏");
                startActivity(intent4);
                break;
            case R.id.mine_msg:
                Intent intent5 = new Intent(context, SimpleListActivity.class);
                intent5.putExtra("type", 5);
                intent5.putExtra("title", "我的消息");
                startActivity(intent5);
                break;
            case R.id.mine_subscribe:
                Intent intent6 = new Intent(context, SimpleListActivity.class);
                intent6.putExtra("type", 6);
                intent6.putExtra("title", "我的订阅");
                // The subscribe list is the only destination that also receives
                // needJumpSubscription.
                intent6.putExtra("needJumpSubscription", true);
                startActivity(intent6);
                break;
        }
    }

    /**
     * The whole body is guarded by the login check, so a logged-out call does nothing and shows no
     * dialog.
     */
    public void getData(boolean needShowDialog) {
        if (App.isLogin()) {
            if (needShowDialog) {
                // Each call stores a new dialog in the field, and the callbacks below and in
                // checkAuth dismiss whatever the field currently holds.
                dialog = new LoadingDialog(context);
                dialog.show();
            }

            Map<String, String> params = new HashMap<>();
            // The user id is sent as a decimal string, so id 42 becomes "42".
            params.put("uid", "" + App.getCurrentUser().id);
            RequestHelper<Data.BaseMine> mineRequestHelper = new RequestHelper<>(Conf.getMine, params, Data.BaseMine.class, new Response.Listener<Data.BaseMine>() {
                @Override
                public void onResponse(Data.BaseMine response) {
                    // The dialog is closed before status is checked, so it also goes away when the
                    // server reports a failure.
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    // Only status 2 updates the views; any other status shows the server's message
                    // as a toast and leaves the previously displayed values in place.
                    if (response.status == 2) {
                        mine = response.data;

                        // Request the larger avatar size
                        String imgPath = "";
                        // This swaps the size segment of the avatar URL, so ".../50/a.jpg" becomes
                        // ".../180/a.jpg"; String.replace changes every occurrence, and a null
                        // userimg leaves the path empty.
                        if (mine.userimg != null)
                            imgPath = mine.userimg.replace("/50/", "/180/");
                        Glide.with(context).load(imgPath).transform(new CircleTransform(context)).placeholder(R.mipmap.user_logo).error(R.mipmap.user_logo).into(img);
                        name.setText(mine.username);
                        // A gender of 1 gives the female label, and any other value, including 0,
                        // gives the male label.
                        gender.setText(mine.gender == 1 ? "女" : "男");
                        if (mine.signature != null && !"".equals(mine.signature))
                            signature.setText(mine.signature);
                        else
                            signature.setText("这家伙很懒，什么都没留下");

                        // Values outside 1 to 3, including the negative statuses used in
                        // checkAuth, fall through to the v0 icon.
                        if (mine.authtype == 1)
                            level.setImageResource(R.mipmap.v1);
                        else if (mine.authtype == 2)
                            level.setImageResource(R.mipmap.v2);
                        else if (mine.authtype == 3)
                            level.setImageResource(R.mipmap.v3);
                        else
                            level.setImageResource(R.mipmap.v0);

                        // Concatenating with "" turns the count into a String; passing a bare int
                        // to TextView.setText would be taken as a string resource id.
                        fans.setText(mine.fanscount + "");
                        care.setText(mine.carecount + "");

                        // Each count gets its unit suffix appended, so an articlecount of 12 is
                        // shown as "12篇".
                        article_count.setText(mine.articlecount + "篇");
                        point_count.setText(mine.pointcount + "条");
                        collection_count.setText(mine.favourcount + "篇");
                        msg_count.setText(mine.msgcount + "条");
                        subscribe_count.setText(mine.dycount + "个");
                    } else
                        AlertHelper.showToast(response.message);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network failure only closes the dialog, with no toast, so the views keep
                    // their old content.
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                }
            });
            App.queue.add(mineRequestHelper);
        }
    }

    public interface FragmentListener {
        void callback(int code);
    }

    /**
     * Asks the server for the current authorisation status on every tap instead of relying on the
     * cached authtype, then decides the navigation in onResponse.
     */
    private void checkAuth() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + App.getCurrentUser().id);
        RequestHelper<Data.BaseAuth> authRequestHelper = new RequestHelper<>(Conf.checkAuth, params, Data.BaseAuth.class, new Response.Listener<Data.BaseAuth>() {
            @Override
            public void onResponse(Data.BaseAuth response) {
                // This method never shows a dialog itself; it dismisses whichever one the dialog
                // field holds.
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                // A response without data is recorded as 0, so it follows the same path as a user
                // who has never applied.
                if (response.data == null) {
                    App.getCurrentUser().authtype = 0;
                } else {
                    // The result is written onto the shared current-user object, so later reads of
                    // authtype anywhere see this value.
                    App.getCurrentUser().authtype = response.data.authstatus;
                }

                // Dispatch by status: -1 only shows the under-review toast; 0 or -2 shows a prompt
                // and opens ApproveActivity; 1 shows that personal accounts cannot submit; any
                // other value, such as 2 or 3, opens EditingActivity.
                if (App.getCurrentUser().authtype == -1) {
                    AlertHelper.showToast("您的认证信息正在审核中");
                } else if (App.getCurrentUser().authtype == 0 || App.getCurrentUser().authtype == -2) {
                    AlertHelper.showToast("请先通过自媒体认证或者机构媒体认证");
                    startActivity(new Intent(context, ApproveActivity.class));
                } else {
                    if (App.getCurrentUser().authtype == 1) {
                        AlertHelper.showToast("您当前为个人认证用户，不能发稿");
                    } else {
                        Intent intent = new Intent(context, EditingActivity.class);
                        startActivity(intent);
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                // A network error shows a toast and leaves the user on this page, with no
                // navigation.
                AlertHelper.showToast("网络异常");
            }
        });
        // The request runs asynchronously, so checkAuth returns at once and the navigation happens
        // later in the callbacks.
        App.queue.add(authRequestHelper);
    }
}
