/*
 * Builds a five-tab home screen: one radio button per InfoFragment child in a shared container, an
 * avatar button, a search button and a spinning refresh button. initView creates the children,
 * puts them in the container in one transaction and shows the first. onCheckedChanged and
 * changeFragment then hide every visible child, show the chosen one and record its index in
 * checked, which the refresh click uses to reload the right list. onResume loads the logged-in
 * user's avatar. The host activity must implement FragmentListener to get the avatar tap of a
 * logged-in user.
 */
package com.veltetro.zishubroadcast.business.broadcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.common.SearchActivity;
import com.veltetro.zishubroadcast.business.login.LoginActivity;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.util.CircleTransform;
import com.veltetro.zishubroadcast.util.Utils;

/**
 * 首页，显示分类信息
 */
public class HomeFragment extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Shared instance behind getInstance; the first call creates it and later calls return the
     * same object.
     */
    private static HomeFragment homeFragment;

    InfoFragment all;
    InfoFragment report;
    InfoFragment cases;
    InfoFragment industry;
    InfoFragment activities;

    ImageView left;
    ImageView right;
    ImageView refresh;
    ImageView circle;
    RadioGroup radioGroup;
    RadioButton check1, check2, check3, check4, check5;

    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    Context context;
    /**
     * Index of the shown tab, 0 to 4. It starts at 0, and changeFragment compares the new index
     * with it before overwriting it.
     */
    int checked;

    FragmentListener listener;

    public interface FragmentListener {
        void callback(int index); //回调接口，传递数据给父activity
    }

    public static HomeFragment getInstance() {
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
        }
        return homeFragment;
    }

    public HomeFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host does not implement FragmentListener, the cast throws, the exception is only
        // logged, and listener stays null.
        try {
            listener = (FragmentListener) activity;
        } catch (Exception e) {
            Utils.log("必须继承");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        context = getActivity();
        initView(view);
        // Starts the spinner as soon as the view exists; only showRefresh(false) stops it.
        showRefresh(true);
        return view;
    }

    private void initView(View view) {
        // The second argument is passed through as given; report and cases share
        // Conf.getReportOrCase and differ only in it, 10 against 11.
        all = InfoFragment.getInstance(Conf.getAllInfo, -1); //全部
        report = InfoFragment.getInstance(Conf.getReportOrCase, 10);//研报
        cases = InfoFragment.getInstance(Conf.getReportOrCase, 11);//案例
        industry = InfoFragment.getInstance(Conf.getIndustry, -2);//行业
        activities = InfoFragment.getInstance(Conf.getActivity, 0);//活动

        // A child manager ties the tabs to this fragment's lifecycle and to R.id.home_content
        // inside its own layout.
        fragmentManager = getChildFragmentManager();
        left = (ImageView) view.findViewById(R.id.left);
        circle = (ImageView) view.findViewById(R.id.circle);
        right = (ImageView) view.findViewById(R.id.right);
        refresh = (ImageView) view.findViewById(R.id.refresh);
        radioGroup = (RadioGroup) view.findViewById(R.id.home_radio);
        check1 = (RadioButton) view.findViewById(R.id.home_check1);
        check2 = (RadioButton) view.findViewById(R.id.home_check2);
        check3 = (RadioButton) view.findViewById(R.id.home_check3);
        check4 = (RadioButton) view.findViewById(R.id.home_check4);
        check5 = (RadioButton) view.findViewById(R.id.home_check5);


        left.setOnClickListener(this);
        right.setOnClickListener(this);
        radioGroup.setOnCheckedChangeListener(this);

        // All five children are added once a view to the same container, in place of those of an
        // earlier view, which go before they are shown again. Tabs then switch by hide and show,
        // so each child keeps its state and loaded data.
        fragmentTransaction = fragmentManager.beginTransaction();
        for (Fragment old : fragmentManager.getFragments()) fragmentTransaction.remove(old);
        fragmentTransaction.add(R.id.home_content, all);
        fragmentTransaction.add(R.id.home_content, report);
        fragmentTransaction.add(R.id.home_content, cases);
        fragmentTransaction.add(R.id.home_content, industry);
        fragmentTransaction.add(R.id.home_content, activities);

        // commitNow runs the adds right away instead of scheduling them, so the children are in
        // the manager before changeFragment hides and shows them.
        fragmentTransaction.commitNow();
        // On the first view checked is still 0, so index 0 equals it and no slide animation is
        // set. After a view is rebuilt, checked keeps the old tab, for example 3, and the first
        // tab slides in from the left.
        changeFragment(all, 0); //直接显示第一个

        refresh.setOnClickListener(this);

        // The first tab starts bold because it is shown first; onCheckedChanged moves the bold to
        // the chosen tab.
        TextPaint textPaint = check1.getPaint();
        textPaint.setFakeBoldText(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With the disk cache off, the avatar is fetched again on each resume, so a changed image
        // shows. The circle is visible only for a logged-in user with a non-empty image URL.
        if (App.isLogin()) {
            Glide.with(context).load(App.getCurrentUser().userimg)
                    .crossFade()
                    .transform(new CircleTransform(context))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.mipmap.default_logo_emp).into(left);
            if (App.getCurrentUser().userimg == null || "".equals(App.getCurrentUser().userimg)) {
                circle.setVisibility(View.GONE);
            } else {
                circle.setVisibility(View.VISIBLE);
            }
        } else {
            circle.setVisibility(View.GONE);
        }
    }

    /**
     * Puts back the default avatar without any request, and leaves the circle as it is.
     */
    public void setUserLogo() {
        left.setImageResource(R.mipmap.default_logo_emp);
    }

    /**
     * Loads the avatar the same way as onResume, but does nothing when logged out and does not
     * touch the circle.
     */
    public void setTrueUserlogo() {
        if (App.isLogin())
            Glide.with(context).load(App.getCurrentUser().userimg)
                    .crossFade()
                    .transform(new CircleTransform(context))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.mipmap.default_logo_emp).into(left);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                // A logged-out tap opens login; a logged-in tap sends index 1 to the host through
                // listener.
                if (!App.isLogin()) {
                    Intent i = new Intent(context, LoginActivity.class);
                    startActivity(i);
                } else {
                    listener.callback(1);//回调,传递索引1
                }
                break;
            case R.id.right:
                Intent intent = new Intent(context, SearchActivity.class);
                startActivity(intent);
                break;
            case R.id.refresh:
                showRefresh(true);
                // checked holds the tab index, 0 to 4 in radio order. The activities tab reloads
                // with getActivities instead of getInfo, and any other value reloads nothing.
                // Page 1 again, so that the reload replaces the list rather than appending to it.
                switch (checked) {
                    case 0:
                        all.pageindex = 1;
                        all.getInfo();
                        break;
                    case 1:
                        report.pageindex = 1;
                        report.getInfo();
                        break;
                    case 2:
                        cases.pageindex = 1;
                        cases.getInfo();
                        break;
                    case 3:
                        industry.pageindex = 1;
                        industry.getInfo();
                        break;
                    case 4:
                        activities.pageindex = 1;
                        activities.getActivities();
                        break;
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        TextPaint textPaint = check1.getPaint();
        //设置不加粗
        textPaint.setFakeBoldText(false);
        check2.getPaint().setFakeBoldText(false);
        check3.getPaint().setFakeBoldText(false);
        check4.getPaint().setFakeBoldText(false);
        check5.getPaint().setFakeBoldText(false);
        // Every tab goes through changeFragment, which loads banners; the first tab calls no
        // getData, while the other four call it after the child is shown.
        switch (checkedId) {
            //先显示fragment,再获取数据
            case R.id.home_check1:
                changeFragment(all, 0);
                textPaint = check1.getPaint();
                textPaint.setFakeBoldText(true);
                break;
            case R.id.home_check2:
                changeFragment(report, 1);
                report.getData();
                textPaint = check2.getPaint();
                textPaint.setFakeBoldText(true);
                break;
            case R.id.home_check3:
                changeFragment(cases, 2);
                cases.getData();
                textPaint = check3.getPaint();
                textPaint.setFakeBoldText(true);
                break;
            case R.id.home_check4:
                changeFragment(industry, 3);
                industry.getData();
                textPaint = check4.getPaint();
                textPaint.setFakeBoldText(true);
                break;
            case R.id.home_check5:
                changeFragment(activities, 4);
                activities.getData();
                textPaint = check5.getPaint();
                textPaint.setFakeBoldText(true);
                break;
        }
    }

    /**
     * Makes fragment the only visible child and animates the switch by direction. From tab 1 to 3
     * it uses right_in and left_out; from 3 to 1 it uses left_in and right_out; at the same index
     * it sets no animation.
     */
    private void changeFragment(InfoFragment fragment, int index) {
        fragmentTransaction = fragmentManager.beginTransaction();
        // setCustomAnimations applies only to the operations added after it, so it must come
        // before the hide and show calls.
        if (index > checked) {
            //向左侧滑动
            fragmentTransaction.setCustomAnimations(R.anim.right_in, R.anim.left_out);
        } else if (index < checked) {
            fragmentTransaction.setCustomAnimations(R.anim.left_in, R.anim.right_out);
        }
        // Every visible child is hidden, not only the last one shown, because the five children
        // are visible right after they are added.
        if (!all.isHidden())
            fragmentTransaction.hide(all);
        if (!report.isHidden())
            fragmentTransaction.hide(report);
        if (!cases.isHidden())
            fragmentTransaction.hide(cases);
        if (!industry.isHidden())
            fragmentTransaction.hide(industry);
        if (!activities.isHidden())
            fragmentTransaction.hide(activities);
        fragmentTransaction.show(fragment);
        // commit runs later, unlike commitNow in initView, so getBannerData starts before the
        // switch has run. Banners load only when a network is connected.
        fragmentTransaction.commit();
        if(Utils.isNetworkConnected(context))
        fragment.getBannerData();
        // Updated last, so the direction check above compares with the tab shown before.
        checked = index;
    }

    /**
     * true starts circle_anim with a linear interpolator, so it turns at a constant speed; false
     * stops it through handler 300 ms later.
     */
    public void showRefresh(boolean enable) {
        if (enable) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.circle_anim);
            LinearInterpolator lin = new LinearInterpolator();
            animation.setInterpolator(lin);
            refresh.startAnimation(animation);
        } else {
            handler.sendEmptyMessageDelayed(0, 300);
        }
    }

    /**
     * Handles message 0, the delayed stop of the refresh spin. If refresh is still null because no
     * view has been built, it posts the message again, every 300 ms, until the view exists.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (refresh != null)
                        refresh.clearAnimation();
                    else
                        handler.sendEmptyMessageDelayed(0, 300);
                    break;
            }
            return false;
        }
    });
}
