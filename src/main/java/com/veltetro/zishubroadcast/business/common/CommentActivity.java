/*
 * Shows a paged list of comments for the item given by the fid extra and lets the user post a new
 * one. onCreate reads the extras, wires the pull-to-refresh list and the length counter, then
 * loads page 1. Pulling down reloads page 1 and pulling up asks for the next page; both go through
 * getComment, which shares pageindex and commentList with the list callbacks. Posting checks for
 * non-empty text, sends it through publish, and closes the screen on success.
 */
package com.veltetro.zishubroadcast.business.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.common.adapter.CommentAdapter;
import com.veltetro.zishubroadcast.business.mine.EditableListActivity;
import com.veltetro.zishubroadcast.entity.Base;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentActivity extends AppCompatActivity {
    Context context = this;
    PullToRefreshListView listView;
    CommentAdapter adapter;
    EditText content;
    TextView total;
    TextView count;
    TextView title;
    TextView empty;

    /**
     * Owned by this activity and given to the adapter; getComment clears or appends to it and
     * hands it back through setData.
     */
    List<Data.Comment> commentList = new ArrayList<>();

    /**
     * One-based page number, changed only by the refresh listeners and by getComment's error path.
     */
    int pageindex = 1;
    int pagesize = 10;
    long fid;
    String _title;
    String _content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        initView();
        getComment();
    }

    private void initView() {
        // Missing extras leave fid at 0 and the title null.
        fid = getIntent().getLongExtra("fid", 0);
        _title = getIntent().getStringExtra("title");

        listView = (PullToRefreshListView) findViewById(R.id.comment_list);
        content = (EditText) findViewById(R.id.comment_content);
        total = (TextView) findViewById(R.id.comment_total);
        count = (TextView) findViewById(R.id.comment_count);
        title = (TextView) findViewById(R.id.comment_title);

        adapter = new CommentAdapter(commentList, context);
        title.setText(_title);
        listView.setAdapter(adapter);

        // The empty view shows a loading message until a successful response switches it to the
        // none text.
        empty = new TextView(context);
        empty.setText("正在加载...");
        listView.setEmptyView(empty);

        // BOTH enables pull-down and pull-up, which are wired below to reload and to load more.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                pageindex = 1;
                getComment();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                pageindex++;
                getComment();
            }
        });

        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Shows the current length against 140, so 25 characters shows "25/140"; this code
                // only displays the count and does not cut the text.
                count.setText(content.getText().toString().length() + "/140");
            }
        });
    }

    public void commentClick(View view) {
        switch (view.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.right:
                // The right button opens EditableListActivity with type 1 and a fixed title
                // instead of posting.
                Intent intent = new Intent(context, EditableListActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("title", "我的观点");
                startActivity(intent);
                break;
            case R.id.comment_commit:
                _content = content.getText().toString();
                // Only an exactly empty string is rejected; text made only of spaces is still
                // sent.
                if ("".equals(_content)) {
                    AlertHelper.showToast("请输入评论内容");
                } else {
                    publish();
                }
                break;
        }
    }

    //获取评论
    private void getComment() {
        Map<String, String> map = new HashMap<>();
        map.put("fid", "" + fid);
        map.put("pageindex", "" + pageindex);
        map.put("pagesize", "" + pagesize);
        // uid is added only when a user is logged in, so comments can still be loaded without one.
        if (App.isLogin()) {
            map.put("uid", "" + App.getCurrentUser().id);
        }
        RequestHelper<Data.BaseComment> helper = new RequestHelper<>(Conf.getComment, map, Data.BaseComment.class, new Response.Listener<Data.BaseComment>() {
            @Override
            public void onResponse(Data.BaseComment response) {
                // The refresh indicator stops before the status is checked, so it ends even when
                // the server reports an error.
                listView.onRefreshComplete();
                // Status 2 marks success; any other status shows the server's message and leaves
                // the list as it was.
                if (response.status == 2) {
                    total.setText("最新观点（" + response.total + "）");
                    // Page 1 replaces the list and later pages append to it: a pull-down clears
                    // the list and loads up to 10 comments, then a pull-up with pageindex 2 adds
                    // up to 10 more after them.
                    if (pageindex == 1) {
                        commentList.clear();
                    }
                    // An empty later page means no more comments; pageindex stays advanced, so the
                    // next pull-up asks for the page after it.
                    if ((response.data == null || response.data.size() == 0) && pageindex != 1) {
                        AlertHelper.showToast("没有更多评论");
                    }
                    // This check runs before the new data is added, so on page 1, just after the
                    // clear, it always switches the empty view's text; the empty view itself
                    // appears only if the adapter ends up with no rows.
                    if (commentList.size() == 0) {
                        empty.setText("（暂无）");
                    }
                    if (response.data != null) {
                        commentList.addAll(response.data);
                    }
                    adapter.setData(commentList);
                } else {
                    AlertHelper.showToast(response.message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The next pull-up asks for the page that failed.
                if (pageindex > 1) pageindex--;
                listView.onRefreshComplete();
                AlertHelper.showToast("无法连接到服务器");
            }
        });
        App.queue.add(helper);
    }

    private void publish() {
        Map<String, String> map = new HashMap<>();
        map.put("fid", "" + fid);
        // getCurrentUser is called unconditionally, so a logged-in user is required before
        // publishing.
        map.put("uid", "" + App.getCurrentUser().id);
        map.put("content", "" + _content);

        RequestHelper<Base> helper = new RequestHelper<>(Conf.publishComment, map, Base.class, new Response.Listener<Base>() {
            @Override
            public void onResponse(Base response) {
                // On status 2 a toast confirms the post and the screen closes; any other status
                // shows the server message and keeps the typed text in place.
                if (response.status == 2) {
                    AlertHelper.showToast("发表成功");
                    finish();
                } else {
                    AlertHelper.showToast(response.message);
                }
            }
        }, null);
        App.queue.add(helper);
    }
}
