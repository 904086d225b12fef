/*
 * One guide page: newInstance stores the image URL in the arguments so it survives fragment
 * recreation, and onCreateView loads that URL into the guide image with Glide.
 */
package com.veltetro.zishubroadcast.view.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.veltetro.zishubroadcast.R;

/**
 * 引导页的一张图
 */
public class GuideFragment extends Fragment {

    public static GuideFragment newInstance(String url) {
        GuideFragment fragment = new GuideFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_guide, container, false);
        ImageView img = (ImageView) v.findViewById(R.id.guide_img);
        // Glide is tied to the activity's lifecycle. The default big image shows while loading and
        // on failure, and the loaded image cross-fades in over it.
        Glide.with(getActivity())
                .load(getArguments().getString("url"))
                .placeholder(R.mipmap.default_img_big)
                .error(R.mipmap.default_img_big)
                .crossFade()
                .into(img);
        return v;
    }
}
