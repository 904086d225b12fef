/*
 * A two-tab fragment that loads paged lists from the server: subscribed articles and followed
 * users, which share one search box and one "no result" label. Typing in the box feeds a debounced
 * handler. The handler resets the current tab's page counter and calls getSubArticle or
 * searchCare, which queue a Volley request on App.queue. Their listeners replace the list on page
 * 1 or append on later pages, push the list to the adapter, then call showNoResult.
 * Pull-to-refresh and tab switches go through the same two request methods, all reading the shared
 * fields position, pageindex1, pageindex2 and the two data lists.
 */
package com.veltetro.zishubroadcast.business.discovery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.broadcast.InfoDetailActivity;
import com.veltetro.zishubroadcast.business.mine.PersonCenterActivity;
import com.veltetro.zishubroadcast.business.mine.SimpleListActivity;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.util.CircleTransform;
import com.veltetro.zishubroadcast.util.Utils;
import com.veltetro.zishubroadcast.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two tabs share one search box: position 0 shows subscribed articles in listArticle, position 1
 * shows followed users in listCare. Each tab keeps its own page counter and its own saved search
 * text.
 */
public class DiscoveryFragment extends Fragment implements AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Lazily created single instance handed out by getInstance; it lives for the process once
     * built.
     */
    private static DiscoveryFragment discoveryFragment = null;
    RadioGroup radioGroup;
    ImageView left;
    ImageView right;
    RadioButton article, care;
    TextView title;
    EditText content;
    TextView noResult;
    PullToRefreshListView listArticle;
    PullToRefreshListView listCare;
    CareAdapter careAdapter;
    SubArticleAdapter subArticleAdapter;
    /**
     * Index of the visible tab, 0 for articles and 1 for users; it chooses the request in the
     * handler, the detail screen in onItemClick and the list checked in showNoResult.
     */
    int position;

    /**
     * 1-based page counter for the article tab; pageindex2 below is the same for the user tab.
     */
    int pageindex1 = 1;
    int pageindex2 = 1;
    /**
     * Rows asked for per request, sent as the pagesize parameter by both request methods.
     */
    int pagesize = 10;
    String keyword = "";

    /**
     * The adapters are built with these same list objects, so clearing or appending here and then
     * calling setData updates what the rows show.
     */
    List<Data.Fans> careList = new ArrayList<>();
    List<Data.MySubArticle> subArticleList = new ArrayList<>();
    Context context;

    /**
     * Dismissed by every response and error listener if it is showing.
     */
    LoadingDialog dialog;

    FragmentListener listener;
    /**
     * Takes the host activity as the FragmentListener; if the cast fails the error is only logged
     * and listener stays null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (FragmentListener) activity;
        }catch (Exception e){
            Utils.log("必须继承");
        }
    }

    /**
     * Returns the shared instance, creating it on the first call only.
     */
    public static DiscoveryFragment getInstance() {
        if (discoveryFragment == null) {
            discoveryFragment = new DiscoveryFragment();
        }
        return discoveryFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context has to be set before initView, because the adapters and animations are built
        // with it.
        context = getActivity();
        View v = inflater.inflate(R.layout.fragment_discovery, container, false);
        initView(v);
        setUserLogo();
        return v;
    }

    /**
     * Binds the views, wires both lists to their adapters and refresh listeners, and starts on the
     * article tab with the user list hidden.
     */
    private void initView(View v) {

        radioGroup = (RadioGroup) v.findViewById(R.id.discovery_radio);
        left = (ImageView) v.findViewById(R.id.left);
        right = (ImageView) v.findViewById(R.id.right);
        title = (TextView) v.findViewById(R.id.title);
        content = (EditText) v.findViewById(R.id.search_content);
        noResult = (TextView) v.findViewById(R.id.no_result);
        listArticle = (PullToRefreshListView) v.findViewById(R.id.list);
        listCare = (PullToRefreshListView) v.findViewById(R.id.list_sub);
        careAdapter = new CareAdapter(careList, context);
        subArticleAdapter = new SubArticleAdapter(subArticleList, context);
        article = (RadioButton) v.findViewById(R.id.discovery_check1);
        care = (RadioButton) v.findViewById(R.id.discovery_check2);
        article.getPaint().setFakeBoldText(true);

        left.setOnClickListener(this);
        right.setOnClickListener(this);
        radioGroup.setOnCheckedChangeListener(this);
        // BOTH enables pull-down, which reloads page 1, and pull-up, which asks for the next page.
        listArticle.setMode(PullToRefreshBase.Mode.BOTH);
        listCare.setMode(PullToRefreshBase.Mode.BOTH);
        listArticle.setOnItemClickListener(this);
        listCare.setOnItemClickListener(this);
        listCare.setAdapter(careAdapter);
        listArticle.setAdapter(subArticleAdapter);
        listCare.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageindex2 = 1;
                searchCare();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageindex2++;
                searchCare();
            }
        });

        listArticle.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageindex1 = 1;
                getSubArticle();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageindex1++;
                getSubArticle();
            }
        });

        // Turns edits of the search box into delayed searches on the handler.
        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancels a pending delayed search, so fast typing sends only one request.
                // Example: typing "a" then "b" 200 ms apart leaves only the message posted after
                // "b", and it fires 500 ms later.
                handler.removeMessages(0);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A tab switch sets needSearch to false before it calls setText, so the change
                // made by that setText is skipped here; the flag is then set back to true for
                // later edits.
                if (needSearch) {
                    keyword = s.toString();
                    if ("".equals(keyword)) {
                        // An emptied box searches at once with message 1, which removeMessages(0)
                        // does not cancel.
                        handler.sendEmptyMessage(1);
                    } else {
                        handler.sendEmptyMessageDelayed(0, 500);
                    }
                }
                needSearch = true;
            }
        });

        listCare.setVisibility(View.GONE);
    }

    /**
     * False only between a tab switch's setText and the next afterTextChanged call.
     */
    boolean needSearch = true;

    /**
     * Search text saved for each tab (1 for articles, 2 for users), put back into the box when
     * that tab is selected again.
     */
    String keyWordBack1;
    String keyWordBack2;

    /**
     * Runs on the main thread's looper. Message 0 is the delayed search from typing and message 1
     * the immediate one for an empty box; both restart the current tab from page 1.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                if (position == 0) {
                    pageindex1 = 1;
                    getSubArticle();
                } else {
                    pageindex2 = 1;
                    searchCare();
                }
            } else if (msg.what == 1) {
                if (position == 0) {
                    pageindex1 = 1;
                    getSubArticle();
                } else {
                    pageindex2 = 1;
                    searchCare();
                }
            }
            return false;
        }
    });

    /**
     * Shows the logged-in user's avatar cropped to a circle on the left image, with user_logo as
     * placeholder and error image; nothing changes when logged out.
     */
    public void setUserLogo() {
        if (App.isLogin()){
            Glide.with(context).load(App.getCurrentUser().userimg).transform(new CircleTransform(context)).error(R.mipmap.user_logo).placeholder(R.mipmap.user_logo).into(left);
        }
    }

    /**
     * Reloads both lists for a logged-in user, each from its first page.
     */
    public void getData() {
        // Runs only when logged in, and reloads both tabs whichever one is visible.
        // onCheckedChanged calls it after every tab switch.
        if (App.isLogin()){
            pageindex1 = 1;
            pageindex2 = 1;
            searchCare();
            getSubArticle();
        }
    }

    /**
     * The parameter position is the row tapped; this.position is the tab.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.position == 0) {
            Intent intent = new Intent(context, InfoDetailActivity.class);
            // Row positions from the pull-to-refresh list are one ahead of the data list, so row 1
            // opens subArticleList.get(0).
            intent.putExtra("fid", subArticleList.get(position - 1).id);
            startActivity(intent);
        } else if (this.position == 1) {
            Intent intent = new Intent(context, PersonCenterActivity.class);
            intent.putExtra("tId", careList.get(position - 1).uid);
            startActivity(intent);
        }
    }

    /**
     * Requests article page pageindex1 for the current user, filtered by the text now in the
     * search box.
     */
    private void getSubArticle() {
        noResult.setVisibility(View.GONE);
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + App.getCurrentUser().id);
        params.put("pageindex", "" + pageindex1);
        params.put("pagesize", "" + pagesize);
        // The box text is read here at send time, so a search uses whatever the box holds when the
        // request is built.
        params.put("keyword", content.getText().toString());
        RequestHelper<Data.BaseSubArticle> subscriptionRequestHelper = new RequestHelper<Data.BaseSubArticle>(Conf.getMySubscriptionArticle, params, Data.BaseSubArticle.class, new Response.Listener<Data.BaseSubArticle>() {
            @Override
            public void onResponse(Data.BaseSubArticle response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                listArticle.onRefreshComplete();
                // Only status 2 is taken as success; any other status shows the server's message
                // as a toast and keeps the list.
                if (response.status == 2) {
                    // Page 1 replaces the list; later pages append. Example: with pagesize 10,
                    // pageindex1 = 3 adds rows 21 to 30 after the 20 already shown.
                    if (pageindex1 == 1) {
                        subArticleList.clear();
                    }
                    subArticleList.addAll(response.data);
                    subArticleAdapter.setData(subArticleList);
                } else {
                    AlertHelper.showToast(response.message);
                }
                showNoResult();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listArticle.onRefreshComplete();
                if (pageindex1 > 1) pageindex1--; // the next pull-up asks for this page again
                if (subArticleList.size() == 0){
                    noResult.setVisibility(View.VISIBLE);
                }
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                showNoResult();
            }
        });
        // The request is only queued here; the list changes later, in the listeners.
        App.queue.add(subscriptionRequestHelper);
    }

    /**
     * Same flow as getSubArticle for the followed-users tab, using pageindex2, careList and
     * careAdapter.
     */
    private void searchCare() {
        noResult.setVisibility(View.GONE);
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + App.getCurrentUser().id);
        params.put("pageindex", "" + pageindex2);
        params.put("pagesize", "" + pagesize);
        params.put("keyword", content.getText().toString());

        RequestHelper<Data.BaseFans> subscriptionRequestHelper = new RequestHelper<Data.BaseFans>(Conf.getCare, params, Data.BaseFans.class, new Response.Listener<Data.BaseFans>() {
            @Override
            public void onResponse(Data.BaseFans response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                listCare.onRefreshComplete();
                // Status 2 is success here as well; a page-1 reply clears careList before
                // appending.
                if (response.status == 2) {
                    if (pageindex2 == 1) {
                        careList.clear();
                    }
                    careList.addAll(response.data);
                    careAdapter.setData(careList);
                } else {
                    AlertHelper.showToast(response.message);
                }
                showNoResult();
            }
        }, new Response.ErrorListener() {
            // On failure careList is left as it was, so showNoResult decides the empty label from
            // the rows already loaded.
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                listCare.onRefreshComplete();
                if (pageindex2 > 1) pageindex2--; // the next pull-up asks for this page again
                showNoResult();
            }
        });
        App.queue.add(subscriptionRequestHelper);
    }

    /**
     * Switches tabs. It saves the box text under the tab being left and restores the saved text of
     * the tab being shown, swaps list visibility with slide animations and bolds the selected
     * label.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.discovery_check1:
                content.setHint("搜索内容");
                position = 0;
                // Must come before setText below so the watcher skips the search that setText
                // fires; getData at the end reloads both lists.
                needSearch = false;
                // Saved before setText overwrites the box. Example: with "news" typed on the user
                // tab, keyWordBack2 becomes "news" and the box shows keyWordBack1.
                keyWordBack2 = content.getText().toString();
                content.setText(keyWordBack1);
                listArticle.setVisibility(View.VISIBLE);
                listCare.setVisibility(View.GONE);
                listArticle.startAnimation(AnimationUtils.loadAnimation(context, R.anim.left_in));
                listCare.startAnimation(AnimationUtils.loadAnimation(context, R.anim.right_out));
                article.getPaint().setFakeBoldText(true);
                care.getPaint().setFakeBoldText(false);
                break;
            case R.id.discovery_check2:
                content.setHint("搜索用户");
                needSearch = false;
                position = 1;
                keyWordBack1 = content.getText().toString();
                content.setText(keyWordBack2);
                listArticle.setVisibility(View.GONE);
                listCare.setVisibility(View.VISIBLE);
                listArticle.startAnimation(AnimationUtils.loadAnimation(context, R.anim.left_out));
                listCare.startAnimation(AnimationUtils.loadAnimation(context, R.anim.right_in));
                article.getPaint().setFakeBoldText(false);
                care.getPaint().setFakeBoldText(true);
                break;
        }
        // Updates the label from the list already loaded for the new tab before the reload
        // answers.
        showNoResult();
        getData();
    }

    /**
     * The left avatar passes page 1 to the host activity's callback. The right icon opens
     * SimpleListActivity with extras chosen by the checked tab.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                listener.callback(1);
                break;
            case R.id.right:
                Intent intent = new Intent(context, SimpleListActivity.class);
                if (radioGroup.getCheckedRadioButtonId() == R.id.discovery_check1) {
                    intent.putExtra("type", 7);
                    intent.putExtra("needJumpSubscription", true);
                } else {
                    intent.putExtra("title", "所有用户");
                    intent.putExtra("type", 8);
                }
                startActivity(intent);
                break;
        }
    }

    /**
     * Shows the label only when the visible tab's list is empty; the other tab's list is ignored.
     */
    private void showNoResult() {
        if (position == 0) {
            if (subArticleList.size() == 0) {
                noResult.setVisibility(View.VISIBLE);
            } else {
                noResult.setVisibility(View.GONE);
            }
        } else {
            if (careList.size() == 0) {
                noResult.setVisibility(View.VISIBLE);
            } else {
                noResult.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Implemented by the host activity; onClick calls it with 1 when the avatar is tapped.
     */
    public interface FragmentListener {
        void callback(int page);
    }
}
