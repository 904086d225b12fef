/*
 * Shows one tab of a list of news items (or, for type 0, activities), loaded a page at a time
 * through RequestHelper on App.queue, with a pull-to-refresh list and a banner pager added as a
 * list header. onCreateView builds the views and, for type -1, loads at once: online when
 * connected, otherwise from a stored JSON list whose first item becomes a fixed header. Other
 * types load only when getData is called. Pull-down reloads page 1 and the banners, and pull-up
 * asks for the next page. The shared pageindex, list and isAddHeader state tie the response
 * handlers to the header offsets that onItemClick undoes.
 */
package com.veltetro.zishubroadcast.business.broadcast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.broadcast.adapter.AcAdapter;
import com.veltetro.zishubroadcast.business.broadcast.adapter.BannerAdapter;
import com.veltetro.zishubroadcast.business.broadcast.adapter.InfoAdapter;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.OfflineDownload;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.util.Utils;
import com.veltetro.zishubroadcast.view.LoadingDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InfoFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Request method name for list pages, read from the arguments and passed unchanged to
     * RequestHelper.
     */
    String method;
    /**
     * Page number starting at 1: pull-down sets it back to 1, pull-up raises it, and the handlers
     * lower it again when a later page fails or comes back empty.
     */
    int pageindex = 1;
    int pagesize = 10;
    /**
     * The same list object is given to InfoAdapter, so the response handlers change it in place
     * and pass it back through setData.
     */
    List<Data.Info> infoList = new ArrayList<>();
    List<Data.Activities> activitiesList = new ArrayList<>();
    InfoAdapter adapter;

    FragmentActivity context;
    PullToRefreshListView refreshListView;
    AutoScrollViewPager viewPager;
    View topView;
    ImageView firstImg;
    TextView firstTitle;
    LoadingDialog dialog;
    /**
     * Id of the stored first item shown in the offline header; a tap on position 1 opens it.
     */
    long firstId;
    /**
     * Mode from the arguments: -1 loads in onCreateView with an offline fallback, 0 lists
     * activities, 10 and 11 also send a type parameter, and every other value lists info items
     * without it.
     */
    int type;
    AcAdapter acAdapter;
    /**
     * Set to false after the first getData call, so later calls do not reload.
     */
    public boolean isFirst = true;

    @Override
    public void onResume() {
        super.onResume();
        // viewPager is created in onCreateView, which runs before onResume; onPause stops the
        // scrolling this starts.
        viewPager.startAutoScroll();
    }

    /**
     * Whether the current ListView already has its banner or first-item header; onItemClick shifts
     * positions by it and getBannerData adds the pager only while it is false.
     */
    boolean isAddHeader;

    /**
     * The values go into the arguments bundle, so onCreate can read them again when the fragment
     * is recreated.
     */
    public static InfoFragment getInstance(String method, int type) {
        InfoFragment fragment = new InfoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("method", method);
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is read without a null check, so the fragment must be created through
        // getInstance.
        method = getArguments().getString("method");
        type = getArguments().getInt("type");
        isAddHeader = false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view means a new ListView without headers, so the flag is cleared before any
        // header is added to it.
        isAddHeader = false;
        View v = inflater.inflate(R.layout.fragment_info, container, false);
        initView(v);
        //离线模式
        if (type == -1) {
            // Even in offline mode a live connection is preferred; the stored list is read only
            // without one.
            if (Utils.isNetworkConnected(context)) {
                dialog = new LoadingDialog(context);
                dialog.show();
                getBannerData();
                getInfo();
            } else {
                OfflineDownload download = new OfflineDownload(context);
                // An empty string means nothing was stored, and then no list, toast or refresh
                // change follows.
                String info = download.sp.getString("list", "");
                Utils.log(info);
                if (!("".equals(info))) {
                    Data.BaseInfo baseInfo = new Gson().fromJson(info, Data.BaseInfo.class);
                    // A saved list without items leaves the list empty.
                    if (baseInfo.data != null && baseInfo.data.size() > 0) {
                        infoList = baseInfo.data;
                        firstId = infoList.get(0).id;
                        // initHeaderView shows the first item as the header and takes it out of the
                        // list. It sets isAddHeader, so a later banner response will not add the
                        // pager header to this list.
                        initHeaderView();
                        adapter.setData(infoList);
                    }
                    Toast.makeText(context, "进入离线模式，部分功能可能无法正常使用", Toast.LENGTH_SHORT).show();
                    // The saved list shows no refresh spinner, so HomeFragment is told to hide its
                    // indicator here.
                    HomeFragment.getInstance().showRefresh(false);

                }
            }
        }
        return v;
    }

    public void getData() {
        // Type -1 is skipped because onCreateView has already loaded it. The banner request is
        // queued before the dialog appears, and only the list handlers close that dialog.
        if (isFirst && type != -1) {
            getBannerData();
            dialog = new LoadingDialog(context);
            dialog.show();
            if (type == 0) {
                getActivities();
            } else {
                getInfo();
            }
            isFirst = false;
        }

    }

    private void initView(View v) {
        context = getActivity();
        // The pager header is inflated now but joins the list only when the first successful
        // banner response arrives.
        topView = View.inflate(context, R.layout.item_top_viewpager, null);
        viewPager = (AutoScrollViewPager) topView.findViewById(R.id.view_pager);
        refreshListView = (PullToRefreshListView) v.findViewById(R.id.refresh);
        if (type == 0) {
            acAdapter = new AcAdapter(activitiesList, context);
            refreshListView.setAdapter(acAdapter);

        } else {
            adapter = new InfoAdapter(infoList, context);
            refreshListView.setAdapter(adapter);
        }
        refreshListView.setOnItemClickListener(this);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                HomeFragment.getInstance().showRefresh(true);
                // Resetting to 1 makes the response handler clear the list before adding the new
                // page; the banners are fetched again too.
                pageindex = 1;
                getBannerData();
                if (type == 0) {
                    getActivities();
                } else {
                    getInfo();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                HomeFragment.getInstance().showRefresh(true);
                // The handlers undo this increment on an empty page or an error, so a failed page
                // 3 leaves pageindex at 2.
                pageindex++;
                if (type == 0) {
                    getActivities();
                } else {
                    getInfo();
                }

            }
        });

    }

    public void getInfo() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("pageindex", pageindex + "");
        params.put("pagesize", pagesize + "");
        // Only these two types send a type parameter; for example type -1 sends just pageindex=1
        // and pagesize=10.
        if (type == 10 || type == 11) {
            params.put("type", type + "");
        }
        RequestHelper<Data.BaseInfo> infoRequest = new RequestHelper<>(method, params, Data.BaseInfo.class, new Response
                .Listener<Data.BaseInfo>() {
            @Override
            public void onResponse(Data.BaseInfo response) {
                HomeFragment.getInstance().showRefresh(false);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                refreshListView.onRefreshComplete();
                // Status 2 counts as success; any other status shows the server's message and
                // leaves the list as it is.
                if (response.status == 2) {
                    if (pageindex == 1) {
                        // The list is cleared only once page 1 has arrived, so old rows stay
                        // visible while a pull-down runs.
                        infoList.clear();
                    }
                    // An empty page leaves the existing items in place, and the next pull-up asks
                    // for it again.
                    if (response.data == null || response.data.size() == 0) {
                        AlertHelper.showToast("没有更多数据了");
                        if (pageindex > 1) pageindex--;
                    } else {
                        infoList.addAll(response.data);
                    }
                    adapter.setData(infoList);
                } else {
                    AlertHelper.showToast(response.message);
                }
            }
        }, new Response.ErrorListener() {
            // On failure the spinners are stopped, the list is left unchanged and the next pull-up
            // asks for the same page.
            @Override
            public void onErrorResponse(VolleyError error) {
                if (pageindex > 1) pageindex--;
                HomeFragment.getInstance().showRefresh(false);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                refreshListView.onRefreshComplete();
            }
        });
        // The request runs on the shared App.queue, and both listeners close the pull spinner and
        // the loading dialog.
        App.queue.add(infoRequest);
    }

    public void getActivities() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("pageindex", pageindex + "");
        params.put("pagesize", pagesize + "");
        RequestHelper<Data.BaseActivities> activitiesRequest = new RequestHelper<>(method, params, Data.BaseActivities.class, new Response.Listener<Data.BaseActivities>
                () {
            @Override
            public void onResponse(Data.BaseActivities response) {
                HomeFragment.getInstance().showRefresh(false);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                refreshListView.onRefreshComplete();
                // Same paging rules as getInfo, applied to activitiesList and acAdapter.
                if (response.status == 2) {
                    if (pageindex == 1) {
                        activitiesList.clear();
                    }
                    if (response.data == null || response.data.size() == 0) {
                        AlertHelper.showToast("没有更多数据了");
                        if (pageindex > 1) pageindex--;
                    } else {
                        activitiesList.addAll(response.data);
                    }
                    acAdapter.setData(activitiesList);
                } else {
                    AlertHelper.showToast(response.message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Like getInfo's error path, this steps back one page so the next pull-up asks for
                // the failed page again.
                if (pageindex > 1) pageindex--;
                HomeFragment.getInstance().showRefresh(false);
                refreshListView.onRefreshComplete();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        App.queue.add(activitiesRequest);
    }

    private void initHeaderView() {

        // topView now points to this header; viewPager still holds the pager inside the earlier
        // inflated layout.
        topView = View.inflate(context, R.layout.item_first, null);
        firstImg = (ImageView) topView.findViewById(R.id.item_first_img);
        firstTitle = (TextView) topView.findViewById(R.id.item_first_title);
        // The caller has made sure infoList has at least one item before this call.
        firstTitle.setText(infoList.get(0).title);
        Glide.with(getActivity()).load(infoList.get(0).imgurl).crossFade().placeholder(R.mipmap.default_img)
                .error(R.mipmap.default_img).into(firstImg);
        ListView listView = refreshListView.getRefreshableView();
        listView.addHeaderView(topView);
        // Item 0 is removed after the header shows it, so it is not listed twice; its id is still
        // kept in firstId.
        infoList.remove(0);
        isAddHeader = true;
    }

    public void getBannerData() {
        Map<String, String> params = new HashMap<String, String>();
        int number = 0;
        // Type -1 or -2 sends 1000, 11 sends 1020, 0 sends 1030 and 10 sends 1010; any other type,
        // such as 5, sends 0.
        if (type != -1 && type != -2) {
            if (type == 11) {
                number = 1020;
            } else if (type == 0) {
                number = 1030;
            } else if (type == 10) {
                number = 1010;
            }
        } else {
            number = 1000;
        }
        params.put("number", number + "");

        RequestHelper<Data.BaseBanner> bannerRequestHelper = new RequestHelper<>(Conf.getBanner, params, Data.BaseBanner.class, new Response.Listener
                <Data.BaseBanner>() {
            @Override
            public void onResponse(Data.BaseBanner response) {
                // A failed status or null data changes nothing, and the error listener does
                // nothing either, so earlier banners stay in place.
                if (response.status == 2 && response.data != null) {
                    List<Data.Banner> bannerList = response.data;
                    List<Fragment> fragments = new ArrayList<>();
                    fragments.clear();
                    // Only the first three banners get pages; with two banners there are two
                    // pages, and a fourth one is dropped.
                    for (int i = 0; i < bannerList.size(); i++) {
                        Data.Banner banner = bannerList.get(i);
                        if (type == 0) {
                            // For the activities tab every banner's type is set to 100 before it
                            // reaches its fragment.
                            banner.type = 100;
                        }
                        if (i == 0) {
                            // The fragments are cached in fields, so a refresh updates the
                            // existing pages through updateData instead of creating new ones.
                            if (bannerFragment1 == null) {
                                bannerFragment1 = BannerFragment.newInstance(new Gson().toJson(banner));
                            } else {
                                bannerFragment1.updateData(banner);
                            }
                            fragments.add(bannerFragment1);
                        }
                        if (i == 1) {
                            if (bannerFragment2 == null) {
                                bannerFragment2 = BannerFragment.newInstance(new Gson().toJson(banner));
                            } else {
                                bannerFragment2.updateData(banner);
                            }
                            fragments.add(bannerFragment2);
                        }
                        if (i == 2) {
                            if (bannerFragment3 == null) {
                                bannerFragment3 = BannerFragment.newInstance(new Gson().toJson(banner));
                            } else {
                                bannerFragment3.updateData(banner);
                            }
                            fragments.add(bannerFragment3);
                        }
                    }
                    // Once a header exists the adapter is not rebuilt, and later responses only
                    // update the cached fragments. After the offline first-item header the pager
                    // is never attached.
                    if (!isAddHeader) {//the banner header is added only once
                        viewPager.setOffscreenPageLimit(5);
                        BannerAdapter bannerAdapter = new BannerAdapter(getChildFragmentManager(), fragments);
                        viewPager.setAdapter(bannerAdapter);
                        viewPager.startAutoScroll();
                        viewPager.setCycle(true);
                        // Pages turn every 4000 milliseconds and wrap around because setCycle is
                        // true.
                        viewPager.setInterval(4000);
                        ListView listView = refreshListView.getRefreshableView();
                        listView.addHeaderView(topView);
                        isAddHeader = true;
                        // This lets the pager's parent intercept touches again.
                        viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // context is set in initView, so nothing is queued before onCreateView has run.
        if (context != null) {
            App.queue.add(bannerRequestHelper);
        }
    }

    /**
     * Pages 0 to 2 of the banner pager, kept across responses so refreshes reuse them.
     */
    BannerFragment bannerFragment1, bannerFragment2, bannerFragment3;

    /**
     * Positions include the header rows: the pull header, then the banner or first-item header
     * once one is added. Position 1 then opens the item saved in firstId, and position 2 and above
     * map to list index position - 2, so position 2 opens index 0. Without that header, rows
     * start at position 1.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without a header, the first row at position 1 becomes 2 and opens list index 0.
        if (!isAddHeader) position++;
        if (position == 1) {
            Intent intent = new Intent(context, InfoDetailActivity.class);
            intent.putExtra("fid", firstId);
            startActivity(intent);
        }
        if (position > 1) {
            Intent intent;
            // Every type other than 0, including offline type -1, opens info details with the id
            // and image URL. Type 0 opens activity details with the aid.
            if (type != 0) {
                intent = new Intent(context, InfoDetailActivity.class);
                intent.putExtra("fid", infoList.get(position - 2).id);
                intent.putExtra("img", infoList.get(position - 2).imgurl);
            } else {
                intent = new Intent(context, ActivitiesDetailActivity.class);
                intent.putExtra("aid", activitiesList.get(position - 2).aid);
            }
            startActivity(intent);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops the timer that onResume started, so the pager does not turn pages while the
        // fragment is paused.
        viewPager.stopAutoScroll();
    }
}
