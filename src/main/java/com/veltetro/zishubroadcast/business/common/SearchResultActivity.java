/*
 * Runs a paged search for the keyword passed in by the previous screen and lists the results,
 * opening InfoDetailActivity when one is tapped. The keyword and type extras are read once in
 * initView, and type goes to the server as isindustry. search() sends the current pageindex; the
 * pull-to-refresh listeners and the error callback all adjust that one counter, with a pull down
 * restarting at page 1 and a pull up asking for the next page. infoList is shared with the adapter
 * and grows page by page until a page-1 response clears it.
 */
package com.veltetro.zishubroadcast.business.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.broadcast.InfoDetailActivity;
import com.veltetro.zishubroadcast.business.broadcast.adapter.InfoAdapter;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    String keyword;
    int type;
    TextView title , resultNull;
    PullToRefreshListView listView;
    InfoAdapter infoAdapter;
    LoadingDialog dialog;
    Context context = this;
    List<Data.Info> infoList = new ArrayList<>();

    /**
     * Page size and 1-based page number, sent with every request.
     */
    int pagesize = 10;
    int pageindex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        initView();
        dialog = new LoadingDialog(context, "正在努力寻找…");
        dialog.show();
        search();
    }

    /**
     * 搜索结果点击事件监听
     */
    public void resultClick(View v){
        switch (v.getId()){
            case R.id.left:
                finish();
                break;
        }
    }

    private void initView() {
        keyword = getIntent().getStringExtra("keyword");
        type = getIntent().getIntExtra("type",0);
        title = (TextView) findViewById(R.id.title);
        listView = (PullToRefreshListView) findViewById(R.id.search_result_list);
        resultNull = (TextView) findViewById(R.id.result_null);
        infoAdapter = new InfoAdapter(infoList,context);
        listView.setAdapter(infoAdapter);
        // BOTH turns on pull-down to reload from page 1 and pull-up to load the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnItemClickListener(this);
        title.setText(keyword);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageindex = 1;
                search();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageindex ++;
                search();
            }
        });
    }

    private void search(){
        Map<String,String> params = new HashMap<>();
        params.put("keyword",keyword);
        // uid is added only for a logged-in user; anonymous searches leave it out.
        if(App.isLogin()) params.put("uid",""+ App.getCurrentUser().id);
        params.put("pagesize",""+pagesize);
        params.put("pageindex",""+pageindex);
        params.put("isindustry",""+type);

        RequestHelper<Data.BaseInfo> infoRequestHelper = new RequestHelper<>(Conf.getSearch, params, Data.BaseInfo.class, new Response.Listener<Data.BaseInfo>() {
            @Override
            public void onResponse(Data.BaseInfo response) {
                if(dialog != null && dialog.isShowing()) dialog.dismiss();
                // The refresh spinner is stopped before the status check, so it ends on every
                // reply whatever the status.
                listView.onRefreshComplete();
                if(response.status == 2){
                    // Page 1 replaces the list and later pages append to it: after pages 1 and 2
                    // with a page size of 10 the list holds up to 20 items.
                    if(pageindex == 1) infoList.clear();
                    infoList.addAll(response.data);
                    // The empty-result text depends on the whole accumulated list, so an empty
                    // later page keeps the earlier results visible.
                    if(infoList.size() == 0){
                        resultNull.setVisibility(View.VISIBLE);
                    }else resultNull.setVisibility(View.GONE);
                    infoAdapter.setData(infoList);
                }else AlertHelper.showToast(response.message);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The next pull-up asks for the page that failed.
                if(pageindex > 1) pageindex--;
                listView.onRefreshComplete();
                if(dialog != null && dialog.isShowing()) dialog.dismiss();
            }
        });

        App.queue.add(infoRequestHelper);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(context,InfoDetailActivity.class);
        // position counts the refresh header row that PullToRefreshListView places above the
        // items, so the first result arrives as 1 and maps to infoList.get(0).
        intent.putExtra("fid", infoList.get(position -1).id);
        intent.putExtra("img",infoList.get(position -1).imgurl);
        startActivity(intent);
    }
}
