/*
 * Shows a paged pull-to-refresh list of either points (type 1 or 3) or collections (type 2), with
 * an edit mode for checking rows and deleting them. initView reads the intent extras and picks the
 * adapter. onCreate then shows a loading dialog and fetches page 1. Pull-down resets pageindex to
 * 1 and pull-up advances it, and getPoint and getCollection replace or extend the shared lists.
 * editableCLick routes clicks by view id: it toggles edit mode, checks all rows, or joins the
 * checked ids into a comma string that a confirm dialog passes to deletePoint or doUncollection,
 * which reload page 1 on success.
 */
package com.veltetro.zishubroadcast.business.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.broadcast.ActivitiesDetailActivity;
import com.veltetro.zishubroadcast.business.broadcast.InfoDetailActivity;
import com.veltetro.zishubroadcast.business.mine.adapter.CollectionAdapter;
import com.veltetro.zishubroadcast.business.mine.adapter.PointAdapter;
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

public class EditableListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{
    ImageView left;
    TextView right;
    TextView title;
    PullToRefreshListView listView;
    PointAdapter adapter;
    CollectionAdapter collectionAdapter;
    /**
     * True only while edit mode is on; onBackPressed reads it to leave edit mode instead of
     * finishing.
     */
    boolean isShowCheck;
    TextView delete;
    TextView delete2;
    LoadingDialog dialog;
    Context context = this;
    /**
     * One-based page number sent with every fetch; pull-up raises it before the request, and a
     * failed request lowers it again so the next pull retries the same page.
     */
    int pageindex = 1;
    int pagesize = 10;
    /**
     * Read from the "type" extra, defaulting to 0. Types 1 and 3 load points, with 3 having no
     * edit button, and type 2 loads collections. Any other value gets the collection adapter, but
     * nothing is fetched.
     */
    int type;
    /**
     * Comma-joined point ids, kept in a field so the dialog callback can read them after the click
     * handler returns.
     */
    String _delete = "";
    String _title;
    /**
     * Comma-joined collection ftid values for doUncollection, built the same way as _delete.
     */
    String deleteId = "";
    TextView cancel;
    LinearLayout editLayout;
    LinearLayout delete2Layout;
    /**
     * Whose points getPoint asks for. It falls back to the current user's id when the extra is
     * absent, and getCollection never sends it.
     */
    long targetuid;
    /**
     * Row indices into the active list. Cancel, check-all and successful deletes rewrite this one
     * instance and hand it to the adapter, while the delete buttons read the adapter's own list
     * back.
     */
    List<Integer> checkList = new ArrayList<>();
    List<Data.MyPoint> pointList = new ArrayList<>();
    List<Data.MyCollection> collectionList = new ArrayList<>();
    TextView noResult;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editable_list);
        // Must run before the fetch below, since it sets type and creates the adapters that the
        // response handlers fill.
        initView();
        // Created before any request because every response and error handler dismisses it if it
        // is still showing.
        dialog = new LoadingDialog(context);
        dialog.show();
        if (type == 1 || type == 3){
            getPoint();
        }
        if (type == 2){
            getCollection();
        }
    }

    private void initView(){
        type = getIntent().getIntExtra("type",0);
        // Reading the current user here means App.getCurrentUser() must return a user before this
        // screen opens.
        targetuid = getIntent().getLongExtra("targetuid", App.getCurrentUser().id);
        _title = getIntent().getStringExtra("title");
        left = (ImageView)findViewById(R.id.left);
        right = (TextView)findViewById(R.id.right);
        title = (TextView)findViewById(R.id.title);
        cancel = (TextView)findViewById(R.id.cancel);
        editLayout = (LinearLayout)findViewById(R.id.edit_layout);
        noResult = (TextView)findViewById(R.id.no_result);
        delete = (TextView)findViewById(R.id.delete);
        delete2 = (TextView)findViewById(R.id.delete2);
        delete2Layout = (LinearLayout)findViewById(R.id.delete2_layout);
        listView = (PullToRefreshListView)findViewById(R.id.list);
        // Type 3 is view-only, so the edit entry point is hidden and editableCLick never enters
        // edit mode for it.
        if (type == 3){
            right.setVisibility(View.GONE);
        }else{
            right.setVisibility(View.VISIBLE);
        }
        if (type == 1 || type == 3){
            adapter = new PointAdapter(type,pointList,context);
            listView.setAdapter(adapter);
        }
        // The complement of the test above, so exactly one adapter is created for any type value.
        if (type != 1 && type != 3){
            collectionAdapter = new CollectionAdapter(collectionList,context);
            listView.setAdapter(collectionAdapter);
        }
        delete2Layout.setVisibility(View.GONE);
        title.setText(_title);
        // BOTH enables pull-down (reload) and pull-up (next page) on the same list.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Page 1 makes the response handler clear the list before adding rows, so
                // pull-down replaces rather than appends.
                pageindex = 1;
                if (type == 1 || type == 3){
                    getPoint();
                }
                if (type == 2){
                    getCollection();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // For example, pageindex goes from 1 to 2 here; if that request fails, the handler
                // puts it back to 1.
                pageindex += 1;
                if (type == 1 || type == 3){
                    getPoint();
                }
                if (type == 2){
                    getCollection();
                }
            }
        });
    }


    /**
     * Handles clicks by view id: back, entering and leaving edit mode, check-all, and the two
     * delete buttons.
     */
    public void editableCLick(View view){
        switch (view.getId()){
            case R.id.left:
                finish();
                break;
            case R.id.right:
                // Collections use their own delete button in delete2Layout and hide the point
                // delete button, then break so the type 1 branch is skipped.
                if (type == 2){
                    delete2Layout.setVisibility(View.VISIBLE);
                    collectionAdapter.setIsShowCheck(true);
                    delete.setVisibility(View.GONE);
                    editLayout.setVisibility(View.VISIBLE);
                    right.setVisibility(View.GONE);
                    isShowCheck = true;
                    left.setVisibility(View.GONE);
                    cancel.setVisibility(View.VISIBLE);
                    break;
                }
                // Only type 1 reaches here, because type 3 has the edit button hidden.
                if (type == 1){
                    adapter.showCheck(true);
                    editLayout.setVisibility(View.VISIBLE);
                    right.setVisibility(View.GONE);
                    isShowCheck = true;
                    left.setVisibility(View.GONE);
                    cancel.setVisibility(View.VISIBLE);
                }
                break;
            // Leaving edit mode empties checkList and pushes it to the adapter, so no stale checks
            // show the next time edit mode opens.
            case R.id.cancel:
                if (type == 2){
                    delete2Layout.setVisibility(View.GONE);
                    collectionAdapter.setIsShowCheck(false);
                    isShowCheck = false;
                    editLayout.setVisibility(View.GONE);
                    right.setVisibility(View.VISIBLE);
                    checkList.clear();
                    collectionAdapter.setCheckList(checkList);
                }else if (type == 1){
                    adapter.showCheck(false);
                    isShowCheck = false;
                    editLayout.setVisibility(View.GONE);
                    right.setVisibility(View.VISIBLE);
                    checkList.clear();
                    adapter.setCheckList(checkList);
                }
                left.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.GONE);
                break;
            // Checks every row, once each.
            case R.id.check_all:
                // Dropping earlier picks first means that with three rows checkList becomes
                // exactly [0, 1, 2].
                checkList.clear();
                if (type == 2){
                    for (int i = 0;i < collectionList.size();i++){
                        checkList.add(i);
                    }
                    collectionAdapter.setCheckList(checkList);
                    break;
                }
                if (type == 1){
                    for (int i = 0;i < pointList.size();i++){
                        checkList.add(i);
                    }
                    adapter.setCheckList(checkList);
                }
                break;
            case R.id.delete:
                // With nothing checked, a toast is shown and no request is sent.
                if (adapter.getCheckList().size() == 0){
                    AlertHelper.showToast("至少选择一项");
                    break;
                }
                _delete = "";
                // The comma goes only between ids, in checkList order. For example, checked rows
                // [0, 2] holding ids 5 and 9 give "5,9".
                for (int i = 0;i < adapter.getCheckList().size();i++){
                    if (i == adapter.getCheckList().size() - 1){
                        _delete += pointList.get(adapter.getCheckList().get(i)).id;
                    }else{
                        _delete += pointList.get(adapter.getCheckList().get(i)).id + ",";
                    }
                }
                // Nothing is deleted until the user confirms; cancelling leaves the selection and
                // edit mode unchanged.
                new MaterialDialog.Builder(context)
                        .widgetColorRes(R.color.purple)
                        .positiveColorRes(R.color.purple)
                        .negativeColorRes(R.color.purple)
                        .titleColorRes(R.color.purple)
                        .title("提示")
                        .content("确认删除选中观点吗")
                        .positiveText("确认")
                        .negativeText("取消")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                deletePoint(_delete);
                            }
                        })
                        .show();
                break;
            case R.id.delete2:
                // Same guard as the point delete, but read from the collection adapter.
                if (collectionAdapter.getCheckList().size() == 0){
                    AlertHelper.showToast("至少选择一项");
                    break;
                }
                deleteId = "";
                for (int i = 0;i < collectionAdapter.getCheckList().size();i++){
                    // The test is reversed compared with the point loop, yet the result is the
                    // same: every ftid but the last is followed by a comma.
                    if (i != collectionAdapter.getCheckList().size() - 1){
                        deleteId += collectionList.get(collectionAdapter.getCheckList().get(i)).ftid + ",";
                    }else{
                        deleteId += collectionList.get(collectionAdapter.getCheckList().get(i)).ftid;
                    }
                }

                // doUncollection runs only on the positive button.
                new MaterialDialog.Builder(context)
                        .widgetColorRes(R.color.purple)
                        .positiveColorRes(R.color.purple)
                        .negativeColorRes(R.color.purple)
                        .titleColorRes(R.color.purple)
                        .title("提示")
                        .content("确认删除选中收藏吗")
                        .positiveText("确认")
                        .negativeText("取消")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                doUncollection(deleteId);
                            }
                        })
                        .show();
                break;
            default:
                break;
        }
    }

    /**
     * Fetches one page of points for targetuid with the shared pageindex and pagesize, then merges
     * the result into pointList.
     */
    private void getPoint(){
        // The empty hint is hidden while loading, and the handlers show it again only if the list
        // ends up empty.
        noResult.setVisibility(View.GONE);
        Map<String,String> params = new HashMap<>();
        params.put("uid",App.getCurrentUser().id+"");
        params.put("pageindex",pageindex + "");
        params.put("pagesize",pagesize + "");
        params.put("targetuid",targetuid + "");
        String url = (type == 2) ? "" : Conf.getPoint;
        RequestHelper<Data.BaseMyPoint> fansRequestHelper = new RequestHelper<Data.BaseMyPoint>(url, params, Data.BaseMyPoint.class, new Response.Listener<Data.BaseMyPoint>() {
            @Override
            public void onResponse(Data.BaseMyPoint response) {
                // Only the first response finds the dialog showing; later refreshes skip this
                // step.
                if (dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
                // Stops the pull indicator on both success and failure.
                listView.onRefreshComplete();
                // Status 2 is treated as success; any other status shows the server message
                // instead.
                if (response.status == 2){
                    // Page 1 replaces the list and later pages append, so pull-down followed by
                    // several pull-ups builds one growing list.
                    if (pageindex == 1){
                        pointList.clear();
                    }
                    pointList.addAll(response.data);
                    adapter.setData(pointList);
                }else{
                    AlertHelper.showToast(response.message);
                    // Steps back so the next pull-up asks for the failed page again; the guard
                    // keeps the value at 1 or more.
                    if (pageindex > 1) pageindex--;
                }
                // The hint appears only when the whole list is empty, not when a later page
                // returns nothing.
                if (pointList.size() == 0){
                    noResult.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
                listView.onRefreshComplete();
                // On a network error the rows already loaded stay on screen, and the next pull-up
                // asks for the same page. The empty hint appears only if nothing has been loaded
                // yet.
                if (pageindex > 1) pageindex--;
                if (pointList.size() == 0){
                    noResult.setVisibility(View.VISIBLE);
                }
            }
        });
        App.queue.add(fansRequestHelper);
    }

    /**
     * Fetches one page of collections for the current user, who is sent as both uid and mediaid,
     * then merges it into collectionList the same way getPoint does.
     */
    private void getCollection(){
        noResult.setVisibility(View.GONE);
        Map<String,String> params = new HashMap<>();
        params.put("uid",App.getCurrentUser().id + "");
        params.put("pageindex",pageindex + "");
        params.put("pagesize",pagesize + "");
        params.put("mediaid", App.getCurrentUser().id + "");
        RequestHelper<Data.BaseCollection> collectionRequestHelper = new RequestHelper<Data.BaseCollection>(Conf.getMyCollection, params, Data.BaseCollection.class, new Response.Listener<Data.BaseCollection>() {
            @Override
            public void onResponse(Data.BaseCollection response) {
                if (dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
                listView.onRefreshComplete();
                if (response.status == 2){
                    if (pageindex == 1){
                        collectionList.clear();
                    }
                    collectionList.addAll(response.data);
                    collectionAdapter.setData(collectionList);
                }else{
                    AlertHelper.showToast(response.message);
                    if (pageindex > 1) pageindex--;
                }
                if (collectionList.size() == 0){
                    noResult.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
                listView.onRefreshComplete();
                // Like getPoint's error path: the loaded rows stay on screen and a failed later
                // page is asked for again on the next pull-up.
                if (pageindex > 1) pageindex--;
                if (collectionList.size() == 0){
                    noResult.setVisibility(View.VISIBLE);
                }
            }
        });
        App.queue.add(collectionRequestHelper);
    }

    /**
     * After a successful delete, it reloads from page 1 and clears the adapter's checked
     * rows. No error listener is set, so a failed request shows nothing.
     */
    private void deletePoint(final String pointids){
        // pointids is the comma-joined string built in editableCLick, sent together with the
        // current user's uid.
        Map<String,String> params = new HashMap<>();
        params.put("uid",App.getCurrentUser().id+"");
        params.put("pointids",pointids);
        RequestHelper<Base> delete = new RequestHelper<Base>(Conf.deletePoint, params, Base.class, new Response.Listener<Base>() {
            @Override
            public void onResponse(Base response) {
                // The reload starts again from page 1, and nothing stays checked.
                if (response.status == 2){
                    pageindex = 1;
                    getPoint();
                    checkList.clear();
                    adapter.setCheckList(checkList);
                }else{
                    AlertHelper.showToast(response.message);
                }
            }
        }, null);
        App.queue.add(delete);
    }

    @Override
    public void onBackPressed() {
        // In edit mode, Back does the same as the cancel button; otherwise it closes the screen.
        if (isShowCheck){
            if (type == 2){
                delete2Layout.setVisibility(View.GONE);
                collectionAdapter.setIsShowCheck(false);
                isShowCheck = false;
                editLayout.setVisibility(View.GONE);
                right.setVisibility(View.VISIBLE);
                checkList.clear();
                collectionAdapter.setCheckList(checkList);
            }else if (type == 1){
                adapter.showCheck(false);
                isShowCheck = false;
                editLayout.setVisibility(View.GONE);
                right.setVisibility(View.VISIBLE);
                checkList.clear();
                adapter.setCheckList(checkList);
            }
            left.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.GONE);
        }else{
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only collection rows open a detail screen; taps on point rows do nothing.
        if (type == 2){
            Intent intent ;
            // The code subtracts one from position to index collectionList, offsetting the list's
            // header row. Type 12 opens the activity detail with "aid"; every other type opens the
            // info detail with "fid".
            if (collectionList.get(position - 1).type == 12){
                intent = new Intent(context,ActivitiesDetailActivity.class);
                intent.putExtra("aid",collectionList.get(position - 1).ftid);
            }else{
                intent = new Intent(context,InfoDetailActivity.class);
                intent.putExtra("fid", collectionList.get(position - 1).ftid);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Sends action "0" with the comma-joined ftid values as fid. On status 2 it reloads page 1 and
     * clears the checks, and with no error listener a failed request shows nothing.
     */
    private void doUncollection(final String fid){
        Map<String,String> params = new HashMap<>();
        params.put("fid",fid);
        params.put("uid",App.getCurrentUser().id + "");
        // action is passed as the string "0", as every request parameter here is a string.
        params.put("action","0");
        RequestHelper<Base> collection = new RequestHelper<Base>(Conf.collection, params, Base.class, new Response.Listener<Base>() {
            @Override
            public void onResponse(Base response) {
                if (response.status == 2){
                    pageindex = 1;
                    getCollection();
                    checkList.clear();
                    collectionAdapter.setCheckList(checkList);
                }else{
                    AlertHelper.showToast(response.message);
                }
            }
        }, null);
        App.queue.add(collection);
    }
}
