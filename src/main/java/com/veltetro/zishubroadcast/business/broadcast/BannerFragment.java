/*
 * Shows one banner, an image loaded with Glide and a title, from a Data.Banner carried as JSON in
 * the fragment arguments, and opens a detail screen when the image is tapped. newInstance stores
 * the JSON under ARG_BANNER. onCreate copies it into mBannerJson, and onCreateView parses that
 * into banner and binds the views. updateData swaps in a new banner, rewrites both mBannerJson and
 * the argument, and rebinds the views at once if they already exist.
 */
package com.veltetro.zishubroadcast.business.broadcast;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.util.Utils;

public class BannerFragment extends Fragment {
    ImageView img;
    TextView title;
    Data.Banner banner;

    /**
     * Key under which the banner JSON sits in the arguments; newInstance and updateData write it
     * and onCreate reads it.
     */
    private static final String ARG_BANNER = "param1";
    /**
     * JSON of the current banner, set from the arguments in onCreate and replaced by updateData.
     */
    private String mBannerJson;

    public BannerFragment() {
        // Required empty public constructor
    }

    public static BannerFragment newInstance(String bannerJson) {
        BannerFragment fragment = new BannerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BANNER, bannerJson);
        fragment.setArguments(args);
        Gson gson = new Gson();
        // This parse only feeds the log line. bannerJson must be JSON for a Data.Banner: a null or
        // empty string gives a null banner and a NullPointerException here.
        Data.Banner banner = gson.fromJson(bannerJson, Data.Banner.class);
        Utils.log("in path=" + banner.imgurl);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mBannerJson stays null, Gson then parses it to a null banner, and
        // onCreateView fails on banner.title.
        if (getArguments() != null) {
            mBannerJson = getArguments().getString(ARG_BANNER);
            Gson gson = new Gson();
            Data.Banner banner = gson.fromJson(mBannerJson, Data.Banner.class);
            Utils.log("show path=" + banner.imgurl);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Gson gson = new Gson();
        // The banner is parsed again from the argument each time the view is built; updateData
        // keeps the argument up to date.
        banner = gson.fromJson(mBannerJson, Data.Banner.class);
        View view = inflater.inflate(R.layout.item_first, container, false);
        img = (ImageView) view.findViewById(R.id.item_first_img);
        title = (TextView) view.findViewById(R.id.item_first_title);
        title.setText(banner.title);
        Glide.with(getActivity()).load(banner.imgurl)
                .crossFade()
                .placeholder(R.mipmap.default_img_big)
                .error(R.mipmap.default_img_big)
                .into(img);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                // Type 100 opens ActivitiesDetailActivity with fid as "aid"; any other type opens
                // InfoDetailActivity with fid and the image URL. The listener reads the banner
                // field on each click, so after updateData a tap opens the new banner.
                if (banner.type != 100) {
                    intent = new Intent(getActivity(), InfoDetailActivity.class);
                    intent.putExtra("fid", banner.fid);
                    intent.putExtra("img", banner.imgurl);
                } else {
                    //活动
                    intent = new Intent(getActivity(), ActivitiesDetailActivity.class);
                    intent.putExtra("aid", banner.fid);
                }
                getActivity().startActivity(intent);
            }
        });
        return view;
    }

    public void updateData(Data.Banner data) {
        banner = data;
        mBannerJson = new Gson().toJson(data);
        // Needs arguments, as set by newInstance, or this throws. Writing the argument lets a
        // recreated fragment show this banner rather than the first one.
        getArguments().putString(ARG_BANNER, mBannerJson);
        // A null title means the view does not exist yet. onCreateView shows the banner then.
        if (title != null) {
            Utils.log("更新data  " + banner.imgurl);
            title.setText(banner.title);
            Glide.with(getActivity()).load(banner.imgurl)
                    .crossFade()
                    .placeholder(R.mipmap.default_img_big)
                    .error(R.mipmap.default_img_big)
                    .into(img);
            // Replaces the earlier listener with one that branches on banner.type exactly as in
            // onCreateView.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = null;
                    if (banner.type != 100) {
                        intent = new Intent(getActivity(), InfoDetailActivity.class);
                        intent.putExtra("fid", banner.fid);
                        intent.putExtra("img", banner.imgurl);
                    } else {
                        //活动
                        intent = new Intent(getActivity(), ActivitiesDetailActivity.class);
                        intent.putExtra("aid", banner.fid);
                    }
                    getActivity().startActivity(intent);
                }
            });
        }
    }
}
