/*
 * Shows a search screen that combines locally stored search history with two server-supplied lists
 * of popular keywords and popular industries, and opens SearchResultActivity for the chosen term.
 * onCreate binds the views and starts both network requests behind a loading dialog. onResume
 * reloads the history from SharedPreferences into the shared history field, which the adapter, the
 * click handlers and addHistory all read. Every launch path records the term through addHistory,
 * which moves it to the front and saves the list back as JSON. Keyword searches pass type 0 and
 * industry picks pass type 1.
 */
package com.veltetro.zishubroadcast.business.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.common.adapter.HistoryAdapter;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.util.Utils;
import com.veltetro.zishubroadcast.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    //搜索框输入框
    EditText content;
    //搜索按钮
    TextView commit;
    /**
     * Placeholder until onResume replaces it with the stored history; initView builds the list
     * adapter around this object.
     */
    Data.History history = new Data.History();
    //热门搜索
    GridView hot_search,hot_industry ;
    //当前上下文
    Context context = this;
    //历史记录
    ListView history_list;

    /**
     * Private preferences file "history"; the search list is kept there as JSON under the key
     * "his".
     */
    SharedPreferences sharedPreferences;
    /**
     * Filled by the network callbacks and read by onItemClick by grid position; each stays null
     * until its request succeeds.
     */
    String[] hotSearch,hotIndustry;
    HistoryAdapter adapter;
    LoadingDialog dialog;
    TextView clear;
    ImageView left;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        initView();
        // Only the hot-search callbacks dismiss this dialog, so it stays up until that request
        // succeeds or fails, whatever the industry request does.
        dialog = new LoadingDialog(context);
        dialog.show();
        getHotSearch();
        getHotIndustry();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        left = (ImageView) findViewById(R.id.left);
        clear = (TextView) findViewById(R.id.clear_history);
        content = (EditText) findViewById(R.id.search_content);
        commit = (TextView) findViewById(R.id.search_button);
        hot_search = (GridView) findViewById(R.id.hot_search);
        hot_industry = (GridView) findViewById(R.id.hot_industry);
        history_list = (ListView) findViewById(R.id.list);
        sharedPreferences = getSharedPreferences("history", Context.MODE_PRIVATE);

        adapter = new HistoryAdapter(history, context);
        history_list.setAdapter(adapter);

        commit.setOnClickListener(this);
        left.setOnClickListener(this);
        clear.setOnClickListener(this);
        history_list.setOnItemClickListener(this);
        hot_search.setOnItemClickListener(this);
        hot_industry.setOnItemClickListener(this);

    }


    @Override
    protected void onResume() {
        super.onResume();
        //加载历史搜索记录
        String str = sharedPreferences.getString("his", "");
        Utils.log(str);
        history = new Gson().fromJson(str, Data.History.class);

        // A null parse means no history is stored, so the clear button is hidden; any stored value
        // shows it.
        if (history == null) {
            history = new Data.History();
            clear.setVisibility(View.GONE);
        } else {
            clear.setVisibility(View.VISIBLE);
        }

        // After this block both history and its keyWord list are non-null, which addHistory and
        // the history list's click handler rely on.
        if (history == null) {
            history = new Data.History();
            history.keyWord = new ArrayList<>();
        } else if (history.keyWord == null) history.keyWord = new ArrayList<>();

        adapter.setData(history);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_button:
                //进行搜索
                String keyWord = content.getText().toString();
                // An empty field only shows a toast; whitespace-only input is not treated as empty
                // and is searched.
                if ("".equals(keyWord)) {
                    AlertHelper.showToast("请输入关键字");
                    break;
                }
                addHistory(keyWord);
                Intent intent = new Intent(context, SearchResultActivity.class);
                intent.putExtra("keyword", keyWord);
                intent.putExtra("type",0);
                startActivity(intent);
                break;
            case R.id.left:
                //返回
                finish();
                break;
            case R.id.clear_history:
                //清除历史记录
                sharedPreferences.edit().clear().commit();
                history = new Data.History();
                adapter.setData(history);
                clear.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.list:
                Intent intent = new Intent(context, SearchResultActivity.class);
                intent.putExtra("keyword", history.keyWord.get(position));
                intent.putExtra("type",0);
                // Choosing a past term also moves it to the front of the saved history through
                // addHistory.
                addHistory(history.keyWord.get(position));
                startActivity(intent);
                break;
            case R.id.hot_search:
                Intent intent1 = new Intent(context, SearchResultActivity.class);
                intent1.putExtra("keyword", hotSearch[position]);
                intent1.putExtra("type",0);
                startActivity(intent1);
                addHistory(hotSearch[position]);
                break;
            case R.id.hot_industry:
                Intent intent2 = new Intent(context, SearchResultActivity.class);
                intent2.putExtra("keyword", hotIndustry[position]);
                // Industry terms go out with type 1 and keyword terms with type 0;
                // SearchResultActivity sends this value as the isindustry parameter.
                intent2.putExtra("type",1);
                startActivity(intent2);
                addHistory(hotIndustry[position]);
                break;

        }
    }

    /**
     * Keeps each term once, newest first: with ["a","b","c"], adding "b" removes it and reinserts
     * it to give ["b","a","c"], while a new "d" gives ["d","a","b","c"]. The whole list is then
     * written as JSON with apply(), which saves asynchronously. The list has no length limit, and
     * the adapter is not refreshed here; onResume reloads it when the user returns.
     */
    private void addHistory(String keyWord) {
        if (history.keyWord.contains(keyWord)) history.keyWord.remove(history.keyWord.indexOf(keyWord));
        history.keyWord.add(0, keyWord);
        sharedPreferences.edit().putString("his", new Gson().toJson(history)).apply();
    }

    /**
     * 获取热门搜索
     */
    private void getHotSearch() {
        Map<String, String> params = new HashMap<>();
        // Asks the server for eight keywords; the callback also caps whatever comes back at eight.
        params.put("keywordsize", "8");
        RequestHelper<Data.BaseHotSearch> searchRequestHelper = new RequestHelper<>(Conf.getHotSearch, params, Data.BaseHotSearch.class, new Response.Listener<Data.BaseHotSearch>() {
            @Override
            public void onResponse(Data.BaseHotSearch response) {
                if(dialog != null && dialog.isShowing()) dialog.dismiss();
                // Status 2 is treated as success; any other status shows the server's message.
                if (response.status == 2) {

                    // Copies only the first eight entries, so a reply of 12 terms shows its first
                    // 8; shorter replies are used as they are.
                    if(response.data.length >= 8){
                        hotSearch = new String[8];
                        for (int i=0;i<8;i++){
                            hotSearch[i] = response.data[i];
                        }
                    }else hotSearch = response.data;

                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter(context,R.layout.item_hot,hotSearch);
                    hot_search.setAdapter(arrayAdapter);
                } else AlertHelper.showToast(response.message);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertHelper.showToast("网络异常");
                if(dialog != null && dialog.isShowing()) dialog.dismiss();
            }
        });
        App.queue.add(searchRequestHelper);
    }

    /**
     * 获取热门行业
     */
    private void getHotIndustry() {
        Map<String, String> params = new HashMap<>();
        RequestHelper<Data.BaseHotSearch> searchRequestHelper = new RequestHelper<>(Conf.getHotIndustry, params, Data.BaseHotSearch.class, new Response.Listener<Data.BaseHotSearch>() {
            @Override
            public void onResponse(Data.BaseHotSearch response) {
                if (response.status == 2) {

                    String[] str;
                    // Same eight-item cap as hot search, but no size parameter is sent; a reply of
                    // exactly eight reuses the reply array instead of copying it.
                    if(response.data.length > 8){
                        str = new String[8];
                        for(int i=0;i<8;i++){
                            str[i] = response.data[i];
                        }
                    }else str = response.data;
                    hotIndustry = str;
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter(context,R.layout.item_hot,hotIndustry);
                    hot_industry.setAdapter(arrayAdapter);
                } else AlertHelper.showToast(response.message);
            }
        }, null);
        App.queue.add(searchRequestHelper);

    }
}
