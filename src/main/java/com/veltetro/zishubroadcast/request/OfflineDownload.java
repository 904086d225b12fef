/*
 * Caches the first page of the shared-article list, and the detail of each article in it, in a
 * private preference file named InfoCache. downloadList posts getAllInfo; a status 2 reply with a
 * non-null list replaces the file's contents with the reply under the key list, then getInfoDetail
 * is called once per item. Each detail reply with status 2 is written under its article id as key,
 * in whatever order the replies arrive.
 */
package com.veltetro.zishubroadcast.request;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.business.broadcast.HomeFragment;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfflineDownload {
    Context context;
    List<Data.Info> list;
    /**
     * All writes use commit, which returns only after the data is stored.
     */
    public SharedPreferences sp;

    public OfflineDownload(Context context) {
        this.context = context;
        sp = context.getSharedPreferences("InfoCache", Context.MODE_PRIVATE);
    }

    public void downloadList(){
        Map<String, String> params = new HashMap<>();
        params.put("pageindex", "1");
        params.put("pagesize", "20");
        RequestHelper<Data.BaseInfo> infoRequest = new RequestHelper<>(Conf.getAllInfo, params,
                Data.BaseInfo.class, new Response.Listener<Data.BaseInfo>() {
            @Override
            public void onResponse(final Data.BaseInfo response) {
                // Placed before the status check so showRefresh(false) runs for every reply; the
                // error listener does the same for failures.
                HomeFragment.getInstance().showRefresh(false);
                if (response.status == 2) {
                    list = response.data;

                    if (list != null) {

                        // Clearing first removes details of articles no longer on page one; the
                        // list is put afterwards so it survives the clear.
                        sp.edit().clear().commit();
                        sp.edit().putString("list",new Gson().toJson(response)).commit();

                        for (int i = 0; i < list.size(); i++) {
                            getInfoDetail(list.get(i).id);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                HomeFragment.getInstance().showRefresh(false);
            }
        });
        App.queue.add(infoRequest);
    }

    /**
     * fid is final so the callback can use it as the key; a failed request or another status
     * leaves that article uncached.
     */
    private void getInfoDetail(final long fid) {
        Map<String, String> params = new HashMap<>();
        params.put("fid", fid + "");
        RequestHelper<Data.BaseInfoDetail> infoDetailRequestHelper = new RequestHelper<>
                (Conf.getNewsDetail, params, Data.BaseInfoDetail.class,
                        new Response.Listener<Data.BaseInfoDetail>() {
                            @Override
                            public void onResponse(Data.BaseInfoDetail response) {
                                if (response.status == 2) {
                                    Data.InfoDetail detail = response.data;
                                    sp.edit().putString(fid+"",new Gson().toJson(detail)).commit();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {

                            }
                        });
        App.queue.add(infoDetailRequestHelper);
    }
}
