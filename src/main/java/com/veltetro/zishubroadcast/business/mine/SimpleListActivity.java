/*
 * Shows one of several paged, server-backed lists in a single screen, picked by the "type" intent
 * extra: fans or followed users, articles, messages, subscribed or available media, or users not
 * yet followed. initView reads the extras, builds only the list and adapter for that type, and
 * wires pull-to-refresh, a debounced search box and the two header buttons; onCreate then loads
 * the first page. Each loader sends a Volley request with the shared pageindex, pagesize and
 * search text. Its callbacks dismiss the loading dialog, end the refresh, replace the list on page
 * 1 or append to it on later pages, and show the empty-result view if nothing is loaded. Item taps
 * open a person, an article detail or a preview screen.
 */
package com.veltetro.zishubroadcast.business.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.broadcast.InfoDetailActivity;
import com.veltetro.zishubroadcast.business.common.EditingActivity;
import com.veltetro.zishubroadcast.business.common.PreviewActivity;
import com.veltetro.zishubroadcast.business.discovery.CareAdapter;
import com.veltetro.zishubroadcast.business.login.LoginActivity;
import com.veltetro.zishubroadcast.business.mine.adapter.ArticleAdapter;
import com.veltetro.zishubroadcast.business.mine.adapter.FansAdapter;
import com.veltetro.zishubroadcast.business.mine.adapter.MessageAdapter;
import com.veltetro.zishubroadcast.business.mine.adapter.SubscriptionAdapter;
import com.veltetro.zishubroadcast.business.mine.approve.ApproveActivity;
import com.veltetro.zishubroadcast.entity.Base;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 0我的粉丝 1我的关注列表 3我的稿件 4稿件列表(不可发稿)
// 5我的消息 6我的订阅 7待订阅列表 8未关注的人
public class SimpleListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Kept as a field so the anonymous listeners and callbacks below can build intents, dialogs
     * and adapters without writing SimpleListActivity.this.
     */
    Context context = this;

    ImageView left;
    TextView right;
    EditText content;
    TextView title;
    /**
     * Set once in initView from the intent, defaulting to 0; every branch in the class keys on it,
     * and only types 0, 1 and 3 to 8 get a list and adapter.
     */
    int type;
    PullToRefreshListView listView;
    TextView noResult;

    /**
     * One-based page number shared by every loader. It is reset to 1 on pull-down, on search text
     * changes and after the editor result, raised by pull-up and stepped back on a failed request.
     * For example, if the request for page 3 fails, it goes back to 2, so the next pull-up asks
     * for 3 again.
     */
    int pageindex = 1;
    /**
     * Sent with every paged request.
     */
    int pagesize = 10;

    /**
     * Only the list and adapter pair for the current type is created in initView; the other pairs
     * stay null for the life of the screen.
     */
    List<Data.Fans> fansList;
    FansAdapter fansAdapter;

    List<Data.Fans> careList;
    CareAdapter careAdapter;

    List<Data.Article> articleList;
    ArticleAdapter articleAdapter;

    List<Data.MyMessage> messageList;
    MessageAdapter messageAdapter;

    List<Data.Subscription> subscriptionList;
    SubscriptionAdapter subscriptionAdapter;

    /**
     * Created in onCreate and replaced in checkAuthEdit. Callbacks dismiss it only while it is
     * showing, so a second callback after the first has already closed it does nothing.
     */
    LoadingDialog dialog;
    /**
     * User whose articles are listed for types 3 and 4; it is read in onCreate and used only by
     * getArticle.
     */
    long tId;
    /**
     * Current search text; the empty string means no search. Back and the left arrow clear it
     * before leaving the screen, and it starts empty so the first back press on a fresh screen
     * finishes.
     */
    String keyword = "";
    /**
     * When true, the right button of types 6 and 7 opens the other subscription list as a new
     * screen; when false it just finishes.
     */
    boolean needJumpSubscription;

    /**
     * Raw "title" extra, possibly null; types 6 and 7 put in a fixed title only in that case.
     */
    String _title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        // Must run before the loaders below, because it sets type and creates the list that their
        // callbacks fill.
        initView();

        dialog = new LoadingDialog(context);
        dialog.show();
        if (type == 0 || type == 1) { //我的粉丝or我的关注
            getFans();
        } else if (type == 3|| type==4) { // 我的稿件
            // Defaults to the current user's id, so opening "my articles" needs no extra; the
            // default is evaluated even when the extra is present.
            tId = getIntent().getLongExtra("tId", App.getCurrentUser().id);
            getArticle();
        } else if (type == 5) { // 我的消息
            getMsg();
        } else if (type == 6 || type == 7) { // 6已订阅的媒体 7去订阅
            getSubscription();
        }else if (type==8){
            searchNoCare();
        }
    }

    private void initView() {
        type = getIntent().getIntExtra("type", 0);
        _title = getIntent().getStringExtra("title");
        needJumpSubscription = getIntent().getBooleanExtra("needJumpSubscription", false);

        left = (ImageView) findViewById(R.id.left);
        right = (TextView) findViewById(R.id.right);
        title = (TextView) findViewById(R.id.title);
        content = (EditText) findViewById(R.id.search_content);
        noResult = (TextView) findViewById(R.id.no_result);
        listView = (PullToRefreshListView) findViewById(R.id.list);

        title.setText(_title);
        // BOTH turns on pull-down refresh and pull-up loading of more rows, which drive the two
        // callbacks of the listener set below.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnItemClickListener(this);
        // Types 0 and 1 share FansAdapter. Only the followed list (1) keeps the search box; for
        // fans (0) it is hidden, so keyword stays empty there.
        if (type == 0  || type == 1) { //我的粉丝or我的关注
            if (type == 1) {
                content.setHint("搜索昵称");
            } else {
                content.setVisibility(View.GONE);
            }
            right.setVisibility(View.GONE);
            fansList = new ArrayList<>();
            fansAdapter = new FansAdapter(fansList, context);
            listView.setAdapter(fansAdapter);
        } else if (type == 3|| type == 4) { // 我的稿件
            articleList = new ArrayList<>();
            right.setText("发稿");
            if (type==4){
                right.setVisibility(View.GONE);
            }
            content.setVisibility(View.GONE);
            // The flag is true only for type 3, the user's own articles, and false for the plain
            // article list of type 4.
            articleAdapter = new ArticleAdapter(articleList, this,type==3);
            listView.setAdapter(articleAdapter);
        } else if (type == 5) { // 我的消息
            right.setText("清除");
            messageList = new ArrayList<>();

            content.setVisibility(View.GONE);
            messageAdapter = new MessageAdapter(messageList, context);
            listView.setAdapter(messageAdapter);
        } else if (type == 6) { // 6已订阅的媒体
            // A title passed in the intent wins; the fixed title is used only when none was given.
            if (_title == null) title.setText("我的订阅");
            content.setHint("搜索媒体");
            right.setText("添加");

            subscriptionList = new ArrayList<>();
            subscriptionAdapter = new SubscriptionAdapter(subscriptionList, context);
            listView.setAdapter(subscriptionAdapter);
        } else if (type == 7) { // 去订阅
            if (_title == null) title.setText("添加订阅");
            content.setHint("搜索媒体");
            right.setText("我的订阅");

            subscriptionList = new ArrayList<>();
            subscriptionAdapter = new SubscriptionAdapter(subscriptionList, context);
            listView.setAdapter(subscriptionAdapter);
        }else if (type==8){
            careList = new ArrayList<>();
            right.setVisibility(View.GONE);
            content.setHint("搜索用户");
            careAdapter = new CareAdapter(careList, context);
            listView.setAdapter(careAdapter);
        }
        // Both callbacks call the same loader for the type. Pull-down sets pageindex to 1 so the
        // callback replaces the list, while pull-up raises it so the callback appends the next
        // page.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageindex = 1;
                if (type == 0  || type == 1) { //我的粉丝or我的关注
                    getFans();
                }
                if (type == 3 || type == 4) { // 我的稿件
                    getArticle();
                }
                if (type == 5) { // 我的消息
                    getMsg();
                }
                if (type == 6 || type == 7) { // 6已订阅的媒体 7去订阅
                    // With text in the search box, the refresh goes to the search endpoint, so
                    // paging stays inside the current search results instead of mixing in the
                    // unfiltered list.
                    if (!content.getText().toString().equals("")) {
                        searchSub();
                    } else {
                        getSubscription();
                    }
                }
                if (type==8){
                    searchNoCare();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Raised before the request is sent; the loader's error callback steps it back if
                // the request fails.
                pageindex++;
                if (type == 0  || type == 1) { //我的粉丝or我的关注
                    getFans();
                }
                if (type == 3|| type==4) { // 我的稿件
                    getArticle();
                }
                if (type == 5) { // 我的消息
                    getMsg();
                }
                if (type == 6 || type == 7) { // 6已订阅的媒体 7去订阅
                    if (!content.getText().toString().equals("")) {
                        searchSub();
                    } else {
                        getSubscription();
                    }
                }
                if (type==8){
                    searchNoCare();
                }
            }
        });

        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts like back: the first tap clears the search, which the TextWatcher turns
                // into a reload of the unfiltered list, and only a tap with no search finishes the
                // screen.
                if (!"".equals(keyword)) {
                    content.setText("");
                } else {
                    finish();
                }
            }
        });
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The meaning of the right button depends on type: 3 publishes, 5 clears messages,
                // and 6 and 7 switch between the subscribed list and the add list. For other types
                // it is hidden or does nothing.
                if (type == 3) {
                    // checkAuthEdit needs the current user's id, so a visitor is sent to the login
                    // screen instead.
                    if (App.isLogin()) {
                        checkAuthEdit();
                    } else {
                        AlertHelper.showToast("请先登录");
                        context.startActivity(new Intent(context, LoginActivity.class));
                    }
                } else if (type == 5) { //清除消息
                    // The confirm dialog is shown only when messages are loaded. It cannot be
                    // cancelled, so the user must choose one of the two buttons.
                    if (messageList.size() > 0) {
                        new MaterialDialog.Builder(context).widgetColorRes(R.color.purple).positiveColorRes(R.color.purple).negativeColorRes(R.color.purple).titleColorRes(R.color.purple)
                                .title("提示").content("确认删除所有消息？").positiveText("确定").negativeText("取消").cancelable(false)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        super.onPositive(dialog);
                                        deleteAllMsg();
                                    }
                                }).show();
                    } else {
                        AlertHelper.showToast("暂时没有消息");
                    }
                } else if (type == 6) { // 去添加
                    // The new screen is started with needJumpSubscription left false, so its own
                    // right button just finishes and returns here instead of stacking screens
                    // again.
                    if (needJumpSubscription) {
                        Intent intent = new Intent(context, SimpleListActivity.class);
                        intent.putExtra("type", 7);
                        startActivity(intent);
                    } else {
                        finish();
                    }
                } else if (type == 7) { // 我的订阅
                    if (needJumpSubscription) {
                        Intent intent = new Intent(context, SimpleListActivity.class);
                        intent.putExtra("type", 6);
                        startActivity(intent);
                    } else {
                        finish();
                    }
                }
            }
        });

        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit cancels a pending delayed search (what 0), so only the last edit
                // within one second actually sends a request.
                handler.removeMessages(0);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // keyword and page are set before the handler runs, so the request carries the new
                // text from page 1 and its callback replaces the list rather than appending to it.
                keyword = s.toString();
                pageindex = 1;
                if ("".equals(keyword)) {
                    // Clearing the box reloads the unfiltered list at once (what 1) instead of
                    // waiting for the delay.
                    handler.sendEmptyMessage(1);
                } else {
                    // For example, typing "a" then "b" quickly queues a search for "a", the second
                    // edit removes it, and one request for "ab" is sent one second after the last
                    // keystroke.
                    handler.sendEmptyMessageDelayed(0, 1000);
                }
            }
        });
    }

    /**
     * Built during field setup on the main thread, so messages run on the UI thread. What 0 runs a
     * search with keyword, and what 1 reloads without it; types 3, 4 and 5 have no search and
     * ignore both.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) { //搜索
                if (type == 0 | type == 1) { //我的粉丝or我的关注
                    getFans();
                }
                if (type == 6 || type == 7) { // 6已订阅的媒体 7去订阅
                    searchSub();
                }
                // Type 8 uses the same loader for both messages, since searchNoCare reads the box
                // text itself, empty or not.
                if (type==8){
                    searchNoCare();
                }
            } else if (msg.what == 1) { //不搜索or清除输入
                if (type == 0 | type == 1) { //我的粉丝or我的关注
                    getFans();
                }
                if (type == 6 || type == 7) { // 6已订阅的媒体 7去订阅
                    getSubscription();
                }
                if (type==8){
                    searchNoCare();
                }
            }
            // Returning false also lets the Handler's own handleMessage run, which does nothing
            // because it is not overridden.
            return false;
        }
    });

    /**
     * Serves both fans (type 0) and followed users (type 1) by picking the endpoint from type; the
     * keyword is sent for both.
     */
    private void getFans() {
        // The empty view is hidden while loading; the callbacks show it again only if the list is
        // still empty after the response.
        noResult.setVisibility(View.GONE);
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + App.getCurrentUser().id);
        params.put("pageindex", "" + pageindex);
        params.put("pagesize", "" + pagesize);
        params.put("keyword", keyword);

        String url = type == 0 ? Conf.getMyFans : Conf.getMyCare;
        RequestHelper<Data.BaseFans> fansRequestHelper = new RequestHelper<>(url,
                params, Data.BaseFans.class, new Response.Listener<Data.BaseFans>() {
            @Override
            public void onResponse(Data.BaseFans response) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                listView.onRefreshComplete();
                // 2 is the success status every callback here checks. Any other status shows the
                // server message and leaves the list as it was.
                if (response.status == 2) {
                    // Page 1 replaces the rows and later pages append them. For example, page 1
                    // with 10 items gives 10 rows, and a pull-up page 2 with 4 items gives 14.
                    if (pageindex == 1) fansList.clear();
                    fansList.addAll(response.data);
                    fansAdapter.setData(fansList);
                } else {
                    AlertHelper.showToast(response.message);
                }
                // Checked after both success and failure, so a failed first load still shows the
                // empty view.
                if (fansList.size() == 0) {
                    noResult.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                listView.onRefreshComplete();
                if (pageindex > 1) pageindex--; // the next pull-up asks for this page again
                if (fansList.size() == 0) {
                    noResult.setVisibility(View.VISIBLE);
                }
            }
        });
        App.queue.add(fansRequestHelper);
    }

    private void getArticle() {
        noResult.setVisibility(View.GONE);
        Map<String, String> params = new HashMap<>();
        // Uses tId, the viewed user, rather than the current user, so another person's articles
        // can be listed.
        params.put("uid", "" + tId);
        params.put("pageindex", "" + pageindex);
        params.put("pagesize", "" + pagesize);

        // Type 4 sends action 0 and type 3 sends action 1; the paging and callbacks are the same
        // for both.
        if (type == 4) {
            params.put("action", "0");
        } else {
            params.put("action", "1");
        }
        RequestHelper<Data.BaseArticle> articleRequestHelper = new RequestHelper<>(Conf.getArticle, params,
                Data.BaseArticle.class, new Response.Listener<Data.BaseArticle>() {
            @Override
            public void onResponse(Data.BaseArticle response) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                listView.onRefreshComplete();

                if (response.status == 2) {
                    if (pageindex == 1) articleList.clear();
                    articleList.addAll(response.data);
                    articleAdapter.setData(articleList);
                } else {
                    AlertHelper.showToast(response.message);
                }
                if (articleList.size() == 0) {
                    noResult.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                listView.onRefreshComplete();
                if (pageindex > 1) pageindex--; // the next pull-up asks for this page again

                if (articleList.size() == 0) {
                    noResult.setVisibility(View.VISIBLE);
                }
            }
        });
        App.queue.add(articleRequestHelper);
    }

    /**
     * Messages have no search, so no keyword is sent.
     */
    private void getMsg() {
        noResult.setVisibility(View.GONE);
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + App.getCurrentUser().id);
        params.put("pageindex", "" + pageindex);
        params.put("pagesize", "" + pagesize);
        RequestHelper<Data.BaseMyMessage> messageRequestHelper = new RequestHelper<>(Conf.getMyMessage,
                params, Data.BaseMyMessage.class, new Response.Listener<Data.BaseMyMessage>() {
            @Override
            public void onResponse(Data.BaseMyMessage response) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                listView.onRefreshComplete();
                if (response.status == 2) {
                    if (pageindex == 1) messageList.clear();
                    messageList.addAll(response.data);
                    messageAdapter.setData(messageList);
                } else {
                    AlertHelper.showToast(response.message);
                }
                if (messageList.size() == 0) {
                    noResult.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                listView.onRefreshComplete();
                if (pageindex > 1) pageindex--; // the next pull-up asks for this page again

                if (messageList.size() == 0) {
                    noResult.setVisibility(View.VISIBLE);
                }
            }
        });
        App.queue.add(messageRequestHelper);
    }

    private void getSubscription() {
        noResult.setVisibility(View.GONE);
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + App.getCurrentUser().id);
        params.put("pageindex", "" + pageindex);
        params.put("pagesize", "" + pagesize);
        // Type 6 loads the user's subscriptions and type 7 the full list to subscribe from; both
        // fill the same subscriptionList.
        String url = type == 6 ? Conf.getMySubscription : Conf.getAllSubscription;
        RequestHelper<Data.BaseSubscription> subscriptionRequestHelper = new RequestHelper<>(url,
                params, Data.BaseSubscription.class, new Response.Listener<Data.BaseSubscription>() {
            @Override
            public void onResponse(Data.BaseSubscription response) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                listView.onRefreshComplete();
                if (response.status == 2) {
                    if (pageindex == 1) subscriptionList.clear();
                    subscriptionList.addAll(response.data);
                    subscriptionAdapter.setData(subscriptionList);
                } else {
                    AlertHelper.showToast(response.message);
                }
                if (subscriptionList.size() == 0) {
                    noResult.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                listView.onRefreshComplete();
                if (pageindex > 1) pageindex--; // the next pull-up asks for this page again
                if (subscriptionList.size() == 0) {
                    noResult.setVisibility(View.VISIBLE);
                }
            }
        });
        App.queue.add(subscriptionRequestHelper);
    }

    /**
     * Sends keyword as "medianame" to a single search endpoint for both types 6 and 7, with the
     * same merge and empty-view handling as getSubscription.
     */
    private void searchSub() {
        noResult.setVisibility(View.GONE);
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + App.getCurrentUser().id);
        params.put("pageindex", "" + pageindex);
        params.put("pagesize", "" + pagesize);
        params.put("medianame", keyword);
        RequestHelper<Data.BaseSubscription> subscriptionRequestHelper = new RequestHelper<>(Conf.searchSubscription,
                params, Data.BaseSubscription.class, new Response.Listener<Data.BaseSubscription>() {
            @Override
            public void onResponse(Data.BaseSubscription response) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                listView.onRefreshComplete();
                if (response.status == 2) {
                    if (pageindex == 1) subscriptionList.clear();
                    subscriptionList.addAll(response.data);
                    subscriptionAdapter.setData(subscriptionList);
                } else {
                    AlertHelper.showToast(response.message);
                }
                if (subscriptionList.size() == 0) {
                    noResult.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                listView.onRefreshComplete();
                if (pageindex > 1) pageindex--; // the next pull-up asks for this page again
                if (subscriptionList.size() == 0) {
                    noResult.setVisibility(View.VISIBLE);
                }
            }
        });
        App.queue.add(subscriptionRequestHelper);
    }

    /**
     * Asks the server to delete all messages, with an empty msgids and action 1. Only a success
     * status clears the local list; any other response leaves it as it is.
     */
    private void deleteAllMsg() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + App.getCurrentUser().id);
        params.put("msgids", "");
        params.put("action", "1");
        RequestHelper<Base> delete = new RequestHelper<>(Conf.deleteMessage, params,
                Base.class, new Response.Listener<Base>() {
            @Override
            public void onResponse(Base response) {
                if (response.status == 2) {
                    AlertHelper.showToast("删除成功");
                    messageList.clear();
                    messageAdapter.notifyDataSetChanged();
                }
            }
        }, null);
        App.queue.add(delete);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        if (type == 0  || type == 1) {
            intent = new Intent(context, PersonCenterActivity.class);
            // An entry with uid 0 is opened by its id instead; for example, uid 0 with id 42 opens
            // person 42.
            if (fansList.get(position - 1).uid == 0) {
                intent.putExtra("tId", fansList.get(position - 1).id);//tId 点进去的uid
            } else {
                intent.putExtra("tId", fansList.get(position - 1).uid);//tId 点进去的uid
            }
            context.startActivity(intent);
        }
        if (type == 6 || type == 7) {
            intent = new Intent(context, PersonCenterActivity.class);
            // Subscriptions prefer id and fall back to mediaid when id is 0.
            if (subscriptionList.get(position - 1).id == 0) {
                intent.putExtra("tId", subscriptionList.get(position - 1).mediaid);//tId 点进去的uid
            } else {
                intent.putExtra("tId", subscriptionList.get(position - 1).id);//tId 点进去的uid
            }
            context.startActivity(intent);
        }
        if (type == 3|| type==4) {
            // Approved articles (status 2) and every row of type 4 open the detail screen. Other
            // statuses get a toast for -3, -1, 0 or 1, then open the preview; any other status
            // opens the preview with no toast.
            if (articleList.get(position - 1).verifystatus == 2||type==4) {
                intent = new Intent(context, InfoDetailActivity.class);
                intent.putExtra("fid", articleList.get(position - 1).id);//fid 点进去的文章id
                context.startActivity(intent);
            } else {
                if (articleList.get(position - 1).verifystatus == -3) {
                    AlertHelper.showToast("文章审核未通过");
                } else if (articleList.get(position - 1).verifystatus == -1) {
                    AlertHelper.showToast("文章已下架");
                } else if (articleList.get(position - 1).verifystatus == 0) {
                    AlertHelper.showToast("文章尚未发布");
                } else if (articleList.get(position - 1).verifystatus == 1) {
                    AlertHelper.showToast("文章正在审核");
                }
                intent = new Intent(context, PreviewActivity.class);
                intent.putExtra("fid", articleList.get(position - 1).id);//fid 点进去的文章id
                context.startActivity(intent);
            }
        }
        if (type==8){
            intent = new Intent(context, PersonCenterActivity.class);
            // Rows of type 8 are always opened by uid, with no fallback to id.
            intent.putExtra("tId", careList.get(position-1).uid);//tId 点进去的uid
            startActivity(intent);
        }
    }

    /**
     * Checks the current user's media authorisation before opening the editor. A new loading
     * dialog replaces the dialog field. The callback stores authstatus into the user's authtype,
     * using 0 when data is null, then branches: -1 is under review, 0 or -2 opens ApproveActivity,
     * 1 is personal and cannot publish, and any other value such as 2 opens EditingActivity.
     */
    private void checkAuthEdit() {
        dialog = new LoadingDialog(context);
        dialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + App.getCurrentUser().id);
        RequestHelper<Data.BaseAuth> authRequestHelper = new RequestHelper<>(Conf.checkAuth,
                params, Data.BaseAuth.class, new Response.Listener<Data.BaseAuth>() {
            @Override
            public void onResponse(Data.BaseAuth response) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                // The result is written into the current user object, so later reads of authtype
                // see the refreshed value.
                if (response.data == null) {
                    App.getCurrentUser().authtype = 0;
                } else {
                    App.getCurrentUser().authtype = response.data.authstatus;
                }
                if (App.getCurrentUser().authtype == -1) {
                    AlertHelper.showToast("您的认证信息正在审核中");
                } else if (App.getCurrentUser().authtype == 0 || App.getCurrentUser().authtype == -2) {
                    AlertHelper.showToast("请先通过自媒体认证或者机构媒体认证");
                    context.startActivity(new Intent(context, ApproveActivity.class));
                } else {
                    if (App.getCurrentUser().authtype == 1) {
                        AlertHelper.showToast("您当前为个人认证用户，不能发稿");
                    } else {
                        Intent intent = new Intent(context, EditingActivity.class);
                        context.startActivity(intent);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                AlertHelper.showToast("网络异常");
            }
        });
        App.queue.add(authRequestHelper);
    }

    /**
     * Reads the box text directly instead of keyword, so one method covers pull-to-refresh, search
     * and cleared input for type 8.
     */
    private void searchNoCare() {
        noResult.setVisibility(View.GONE);
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + App.getCurrentUser().id);
        params.put("pageindex", "" + pageindex);
        params.put("pagesize", "" + pagesize);
        params.put("keyword", content.getText().toString());
        RequestHelper<Data.BaseFans> subscriptionRequestHelper = new RequestHelper<>(Conf.getNoCare,
                params, Data.BaseFans.class, new Response.Listener<Data.BaseFans>() {
            @Override
            public void onResponse(Data.BaseFans response) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                listView.onRefreshComplete();
                if (response.status == 2) {
                    if (pageindex == 1) careList.clear();
                    careList.addAll(response.data);
                    careAdapter.setData(careList);
                } else {
                    AlertHelper.showToast(response.message);
                }
                if (careList.size() == 0) {
                    noResult.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                listView.onRefreshComplete();
                if (pageindex > 1) pageindex--; // the next pull-up asks for this page again
                if (careList.size() == 0) {
                    noResult.setVisibility(View.VISIBLE);
                }
            }
        });
        App.queue.add(subscriptionRequestHelper);
    }

    @Override
    public void onBackPressed() {
        // Mirrors the left arrow: the first back press clears an active search and reloads the
        // list, and only a back press with no search leaves the screen.
        if (!"".equals(keyword)) {
            content.setText("");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a screen started with request code 1001 returns OK, the article list is reloaded
        // from page 1 so the callback replaces its rows.
        if (requestCode==1001 && resultCode== RESULT_OK){
          pageindex = 1;
          getArticle();
        }
    }
}
