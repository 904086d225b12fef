/*
 * Shows one event record and lets the user like, favourite, comment on and share it. The record id
 * comes from an intent extra or a deep-link path. The detail request's callback fills the views
 * and starts the comment and recommendation requests; for a logged-in user it also starts the like
 * and favourite status checks. Every request goes through App.queue, and each callback writes
 * shared fields (detail, isZan, isCollect, share_url, the two lists) that the click handlers in
 * detailClick read later. Actions that need a login open the login screen with request code 1001,
 * and onActivityResult refreshes the like and favourite status when it returns.
 */
package com.veltetro.zishubroadcast.business.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.MainActivity;
import com.veltetro.zishubroadcast.business.common.CommentActivity;
import com.veltetro.zishubroadcast.business.common.adapter.CommentAdapter;
import com.veltetro.zishubroadcast.business.login.LoginActivity;
import com.veltetro.zishubroadcast.entity.Base;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.util.FileUtil;
import com.veltetro.zishubroadcast.util.SharedPrefHelper;
import com.veltetro.zishubroadcast.util.Utils;
import com.veltetro.zishubroadcast.view.ListViewForScrollView;
import com.veltetro.zishubroadcast.view.LoadingDialog;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.TencentWbShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivitiesDetailActivity extends AppCompatActivity {
	/**
	 * Holds the activity itself so the anonymous listeners below can pass it where a Context is
	 * needed.
	 */
	Context context = this;
	LoadingDialog dialog;

	//基础信息
	TextView time;
	TextView address;
	TextView people;
	TextView from;
	TextView price;
	/**
	 * Event id sent in every request; it stays 0 when neither the "aid" extra nor a data URI
	 * supplies one.
	 */
	long aid;
	/**
	 * Null until the first detail response with status 2; detailClick checks it before any action
	 * that needs the record.
	 */
	Data.ActivityDetail detail;

	//详情
	ImageView img;
	WebView web;
	TextView detail_time, title;
	TextView zan_count;
	ImageView zanIcon;
	ImageView collectionIcon;

	//评论
	ListViewForScrollView hotCommentList;
	CommentAdapter hotCommentAdapter;
	/**
	 * Collects the fetched comment pages, but the hot list is only handed its first one or two
	 * entries.
	 */
	List<Data.Comment> commentList = new ArrayList<>();
	/**
	 * Nothing in this class changes pageindex, so every getComment call is a first-page load that
	 * clears commentList before refilling it.
	 */
	int pageindex = 1;
	int pagesize = 10;

	//推荐
	ListViewForScrollView recommendList;
	/**
	 * Row positions in recommendList match this list, so the click listener can take the aid at
	 * the same index.
	 */
	List<Data.Activities> activitiesList = new ArrayList<>();

	/**
	 * Set by the detail callback to either the local share page URL or the record's own URL;
	 * detailClick gives it to each share content.
	 */
	String share_url;

	/**
	 * Local copies of the server's like and favourite state, false until checkZan or
	 * checkCollection answers; zan and collect use them to choose the action to send and flip them
	 * only after the server reports success.
	 */
	boolean isZan, isCollect;

	/**
	 * Third-party profile fields loaded from preferences by thirdLogin and sent with its login
	 * request.
	 */
	String thirdtype, mbuid, accesstoken, screenname, imageurl, expiresin, gender, verified, descinfo, refreshtoken, unionid;
	/**
	 * Shared share controller: initShare registers the platform handlers on it, detailClick sets
	 * the content and opens the panel, and onActivityResult passes auth results back to it.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activities_detail);
		// Must run before getActivityDetail, because it sets aid and the views that the response
		// callbacks write to.
		initView();
		dialog = new LoadingDialog(context);
		// The dialog is only dismissed in the getRecommend callbacks, which run after the detail
		// request has succeeded or failed.
		dialog.show();
		getActivityDetail();
		initShare();
		// Auto-login runs alongside the detail request; the detail callback checks App.isLogin()
		// when it arrives, so the like and favourite checks run there only if login has already
		// finished.
		if (!App.isLogin()) {
			boolean auto = "1".equals(SharedPrefHelper.getString("autoLogin"));
			if (auto) {
				int loginType = App.sharedPreferences.getInt("loginType", 0);
				// Stored loginType 0 means phone and password login; any other value uses the
				// stored third-party profile.
				if (loginType == 0) {
					login();
				} else {
					thirdLogin();
				}
			}
		}
	}

	private void initView() {
		aid = getIntent().getLongExtra("aid", 0);
		String dataString = getIntent().getDataString();
		// A deep link overrides the extra: slashes are removed from the path, so "/123" gives aid
		// 123; a path that is not a plain number makes Long.parseLong throw.
		if (dataString != null && !"".equals(dataString)) {
			String fidString = getIntent().getData().getPath().replace("/", "");
			aid = Long.parseLong(fidString);
		}

		img = (ImageView) findViewById(R.id.detail_img);
		web = (WebView) findViewById(R.id.detail_web);
		detail_time = (TextView) findViewById(R.id.detail_time);
		title = (TextView) findViewById(R.id.detail_title);
		zan_count = (TextView) findViewById(R.id.detail_zan_count);
		zanIcon = (ImageView) findViewById(R.id.detail_ding_icon);
		collectionIcon = (ImageView) findViewById(R.id.detail_collection_icon);

		time = (TextView) findViewById(R.id.time);
		address = (TextView) findViewById(R.id.address);
		people = (TextView) findViewById(R.id.people);
		from = (TextView) findViewById(R.id.from);
		price = (TextView) findViewById(R.id.price);

		recommendList = (ListViewForScrollView) findViewById(R.id.recommend_list);
		hotCommentList = (ListViewForScrollView) findViewById(R.id.hot_comment_list);

		// The adapter starts on commentList, but getComment later calls setData with only the
		// first two comments.
		hotCommentAdapter = new CommentAdapter(commentList, context);
		hotCommentList.setAdapter(hotCommentAdapter);

		WebSettings webSettings = web.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setDefaultTextEncodingName("UTF-8"); //设置编码格式
		//设置字体大小
		int size = App.sharedPreferences.getInt("content_size", 2);
		if (size == 0) {
			webSettings.setTextSize(WebSettings.TextSize.SMALLEST);
		} else if (size == 1) {
			webSettings.setTextSize(WebSettings.TextSize.SMALLER);
		} else if (size == 2) {
			webSettings.setTextSize(WebSettings.TextSize.NORMAL);
		} else if (size == 3) {
			webSettings.setTextSize(WebSettings.TextSize.LARGER);
		} else if (size == 4) {
			webSettings.setTextSize(WebSettings.TextSize.LARGEST);
		}

		recommendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// When the list is empty the only row is the "none" placeholder, and this check
				// makes clicking it do nothing.
				if (activitiesList.size() > 0) {
					Intent intent = new Intent(context, ActivitiesDetailActivity.class);
					intent.putExtra("aid", activitiesList.get(position).aid);
					startActivity(intent);
					// Finishing this screen after opening the next record means Back does not
					// return to the previous record.
					finish();
				}
			}
		});
	}

	private void getActivityDetail() {
		Map<String, String> params = new HashMap<>();
		params.put("aid", "" + aid);
		RequestHelper<Data.BaseActivityDetail> activityDetailRequestHelper = new RequestHelper<>(Conf.getActivityDetail,
				params, Data.BaseActivityDetail.class, new Response.Listener<Data.BaseActivityDetail>() {
			@Override
			public void onResponse(Data.BaseActivityDetail response) {
				// Status 2 is the success code used in every callback here; any other status shows
				// the server's message.
				if (response.status == 2) {
					web.setWebViewClient(new WebViewClient());
					detail = response.data;
					Glide.with(context).load(detail.imgurl).crossFade().placeholder(R.mipmap.default_img_big)
							.error(R.mipmap.default_img_big).into(img);
					title.setText(detail.activityname);
					time.setText(detail.begintime + "~" + detail.endtime);
					address.setText(detail.address);
					people.setText(detail.peoplecount + "人");
					from.setText(detail.organizer);
					zan_count.setText(detail.dingcount + "");
					// A missing or empty price shows the "free" label instead.
					if (detail.activityprice != null && !"".equals(detail.activityprice)) {
						price.setText(detail.activityprice);
					} else {
						price.setText("免费");
					}
					// Inline HTML is written to a local file through FileUtil and loaded from a
					// file URL, with a share link built from SHARE_URL plus the id; without HTML
					// the page loads the record's own URL, which is also used as the share link.
					if (detail.activitydetail != null && !"".equals(detail.activitydetail)) {
						web.loadUrl("file://" + FileUtil.getHtmlPath(context, detail.activitydetail, detail.aid + ""));
						share_url = Conf.SHARE_URL + detail.aid;
					} else {
						web.loadUrl(detail.url);
						share_url = detail.url;
					}
					// Only the first ten characters of begintime, the date part, are turned into a
					// Date and compared with now to show the days left.
					detail_time.setText("距开始还剩：" + Utils.daysBetween(Utils.StrToDate(detail.begintime.substring(0, 10)), new Date()) + "天");
				} else {
					AlertHelper.showToast(response.message);
				}
				// Runs for both success and failure statuses, so the WebView takes focus even when
				// no page was loaded.
				web.setFocusable(true);
				web.setFocusableInTouchMode(true);
				web.requestFocus();
				web.scrollTo(1, 1);
				// Comments and recommendations are only requested after the detail answers, so the
				// loading dialog stays up until this point.
				getComment();
				getRecommend();
				if (App.isLogin()) {
					checkZan(aid, App.getCurrentUser().id);
					checkCollection(App.getCurrentUser().id, aid);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AlertHelper.showToast("网络异常");
				// On a network error the secondary lists are still requested, which also gets the
				// loading dialog dismissed.
				getComment();
				getRecommend();
			}
		});
		App.queue.add(activityDetailRequestHelper);
	}

	private void getRecommend() {
		Map<String, String> params = new HashMap<>();
		RequestHelper<Data.BaseActivities> baseInfoRequestHelper = new RequestHelper<>(Conf.getRecommendActivity,
				params, Data.BaseActivities.class, new Response.Listener<Data.BaseActivities>() {
			@Override
			public void onResponse(Data.BaseActivities response) {
				// Dismissed before the status check, so the dialog closes on any answer.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if (response.status == 2) {
					activitiesList.clear();
					activitiesList.addAll(response.data);
					// Labels are numbered from 1, e.g. the first record named "Fair" shows as
					// "1.Fair".
					String[] str = new String[activitiesList.size()];
					for (int i = 0; i < str.length; i++) {
						str[i] = (i + 1) + "." + activitiesList.get(i).activityname;
					}
					// An empty result still shows one row, the "none" placeholder, instead of a
					// blank list.
					if (str.length == 0) {
						str = new String[]{"（暂无）"};
					}
					recommendList.setAdapter(new ArrayAdapter<>(context, R.layout.item_recommend, str));
				} else {
					AlertHelper.showToast(response.message);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		App.queue.add(baseInfoRequestHelper);
	}

	private void getComment() {
		Map<String, String> params = new HashMap<>();
		params.put("fid", "" + aid);
		params.put("pageindex", "" + pageindex);
		params.put("pagesize", "" + pagesize);
		RequestHelper<Data.BaseComment> commentRequestHelper = new RequestHelper<>(Conf.getComment
				, params, Data.BaseComment.class, new Response.Listener<Data.BaseComment>() {
			@Override
			public void onResponse(Data.BaseComment response) {
				if (response.status == 2) {
					// Clearing only on page 1 would let later pages add to the list; here
					// pageindex is always 1.
					if (pageindex == 1) {
						commentList.clear();
					}
					commentList.addAll(response.data);
					List<Data.Comment> c = new ArrayList<>();
					if (commentList.size() > 0) {
						findViewById(R.id.no_comment).setVisibility(View.GONE);
						if (pageindex == 1) {
							// The loop runs twice if there are two or more comments and once if
							// there is exactly one, so 5 comments show the first 2 and 1 comment
							// shows just that one.
							for (int i = 0; i < (commentList.size() > 1 ? 2 : 1); i++) {
								c.add(commentList.get(i));
							}
							hotCommentAdapter.setData(c);
						}
					} else {
						// The "no comments" view is shown only after a successful empty answer; a
						// failed request leaves it as it is.
						findViewById(R.id.no_comment).setVisibility(View.VISIBLE);
					}
				} else {
					AlertHelper.showToast(response.message);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		App.queue.add(commentRequestHelper);
	}

	public void detailClick(View v) {
		switch (v.getId()) {
			case R.id.left:
				Intent intent = new Intent(context, MainActivity.class);
				// CLEAR_TOP brings back an existing MainActivity and closes the screens above it
				// instead of adding another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			// The "more comments" and "comment" buttons behave the same: they wait for the detail,
			// then open CommentActivity for a logged-in user or the login screen otherwise.
			case R.id.detail_more_comment:
				if (detail == null) {
					AlertHelper.showToast("等待数据加载");
				} else if (App.isLogin()) {
					Intent intent1 = new Intent(context, CommentActivity.class);
					intent1.putExtra("fid", aid);
					intent1.putExtra("title", detail.activityname);
					startActivity(intent1);
				} else {
					// Request code 1001 is what onActivityResult checks to refresh the like and
					// favourite status after login.
					startActivityForResult(new Intent(context, LoginActivity.class), 1001);
				}
				break;
			case R.id.detail_comment:
				if (detail == null) {
					AlertHelper.showToast("等待数据加载");
				} else if (App.isLogin()) {
					Intent intent1 = new Intent(context, CommentActivity.class);
					intent1.putExtra("fid", aid);
					intent1.putExtra("title", detail.activityname);
					startActivity(intent1);
				} else {
					startActivityForResult(new Intent(context, LoginActivity.class), 1001);
				}
				break;
			case R.id.detail_collection:
				// Here login is checked before the detail, the reverse of the comment buttons.
				if (App.isLogin()) {
					if (detail == null) {
						AlertHelper.showToast("等待数据加载");
					} else {
						collect(App.getCurrentUser().id, aid);
					}
				} else {
					AlertHelper.showToast("请先登录");
					startActivityForResult(new Intent(context, LoginActivity.class), 1001);
				}
				break;
			// Builds one content object per platform from the record's name, share_url and image,
			// then opens the share panel.
			case R.id.detail_share:
				if (detail == null) {
					AlertHelper.showToast("等待数据加载");
					break;
				}
				String img_url = detail.imgurl;
				QQShareContent qqShareContent = new QQShareContent();
				qqShareContent.setShareContent(detail.activityname);
				qqShareContent.setTargetUrl(share_url);
				QZoneShareContent qzone = new QZoneShareContent();
				qzone.setShareContent(detail.activityname);
				qzone.setTargetUrl(share_url);
				WeiXinShareContent weixinContent = new WeiXinShareContent();
				weixinContent.setShareContent(detail.activityname);
				weixinContent.setTargetUrl(share_url);
				CircleShareContent circleMedia = new CircleShareContent();
				circleMedia.setTitle(detail.activityname);
				circleMedia.setShareContent(detail.activityname);
				circleMedia.setTargetUrl(share_url);
				SinaShareContent sinaContent = new SinaShareContent();
				// The Weibo content gets no target URL, so the link is appended directly to the
				// text.
				sinaContent.setShareContent(detail.activityname + share_url);
				TencentWbShareContent tencentContent = new TencentWbShareContent();
				tencentContent.setShareContent(detail.activityname);
				tencentContent.setTargetUrl(share_url);
				// Without an image URL every platform gets the bundled logo instead.
				if (img_url == null || "".equals(img_url)) {
					qqShareContent.setShareImage(new UMImage(this, R.mipmap.logo));
					qzone.setShareImage(new UMImage(this, R.mipmap.logo));
					weixinContent.setShareImage(new UMImage(this, R.mipmap.logo));
					sinaContent.setShareImage(new UMImage(this, R.mipmap.logo));
					tencentContent.setShareImage(new UMImage(this, R.mipmap.logo));
					circleMedia.setShareImage(new UMImage(this, R.mipmap.logo));
				} else {
					qqShareContent.setShareImage(new UMImage(this, img_url));
					qzone.setShareImage(new UMImage(this, img_url));
					weixinContent.setShareImage(new UMImage(this, img_url));
					sinaContent.setShareImage(new UMImage(this, img_url));
					tencentContent.setShareImage(new UMImage(this, img_url));
					circleMedia.setShareImage(new UMImage(this, img_url));
				}
				mController.setShareMedia(qqShareContent);
				mController.setShareMedia(qzone);
				mController.setShareMedia(weixinContent);
				mController.setShareMedia(sinaContent);
				mController.setShareMedia(tencentContent);
				mController.setShareMedia(circleMedia);
				mController.openShare(this, false);
				break;
			case R.id.detail_ding:
				if (App.isLogin()) {
					if (detail == null) {
						AlertHelper.showToast("等待数据加载");
					} else {
						zan(aid, App.getCurrentUser().id);
					}
				} else {
					AlertHelper.showToast("请先登录");
					startActivityForResult(new Intent(context, LoginActivity.class), 1001);
				}
				break;
		}
	}

	private void checkZan(long fid, long uid) {
		Map<String, String> params = new HashMap<>();
		params.put("fid", "" + fid);
		params.put("uid", "" + uid);
		// The answer's data field is 1 when this user has already liked the record; any other
		// value counts as not liked.
		RequestHelper<Data.BaseIsDing> isDingRequestHelper = new RequestHelper<>(Conf.checkZan, params
				, Data.BaseIsDing.class, new Response.Listener<Data.BaseIsDing>() {
			@Override
			public void onResponse(Data.BaseIsDing response) {
				if (response.status == 2) {
					if (response.data == 1) {
						zanIcon.setImageResource(R.mipmap.detail_zan_p);
						isZan = true;
					} else {
						zanIcon.setImageResource(R.mipmap.detail_zan_n);
						isZan = false;
					}
				} else {
					AlertHelper.showToast(response.message);
				}
			}
		}, null);
		App.queue.add(isDingRequestHelper);
	}

	private void zan(long fid, long uid) {
		Map<String, String> params = new HashMap<>();
		params.put("fid", "" + fid);
		params.put("uid", "" + uid);
		// Sends "0" to undo an existing like and "1" to add one, based on the local isZan flag.
		params.put("action", isZan ? "0" : "1");
		RequestHelper<Base> isDingRequestHelper = new RequestHelper<>(Conf.zan, params, Base.class, new Response.Listener<Base>() {
			@Override
			public void onResponse(Base response) {
				if (response.status == 2) {
					// The count is changed locally and not fetched again, e.g. 5 likes with isZan
					// false becomes 6 and the icon switches to the pressed state.
					if (isZan) {
						detail.dingcount--;
						zanIcon.setImageResource(R.mipmap.detail_zan_n);
						isZan = false;
					} else {
						detail.dingcount++;
						zanIcon.setImageResource(R.mipmap.detail_zan_p);
						isZan = true;
					}
					zan_count.setText("" + detail.dingcount);
				} else {
					AlertHelper.showToast(response.message);
				}
			}
		}, null);
		App.queue.add(isDingRequestHelper);
	}

	/**
	 * The argument order is (uid, fid), the reverse of checkZan; the uid argument is not used, and
	 * the request takes the id from App.getCurrentUser() instead.
	 */
	private void checkCollection(long uid, long fid) {
		Map<String, String> params = new HashMap<>();
		params.put("uid", "" + App.getCurrentUser().id);
		params.put("fid", "" + fid);
		RequestHelper<Data.BaseIsDing> check = new RequestHelper<>(Conf.checkCollection, params, Data.BaseIsDing.class,
				new Response.Listener<Data.BaseIsDing>() {
					@Override
					public void onResponse(Data.BaseIsDing response) {
						if (response.status == 2) {
							// A data value of 1 means the record is already in the user's
							// favourites.
							if (response.data == 1) {
								isCollect = true;
								collectionIcon.setImageResource(R.mipmap.detail_collection_p);
							} else {
								isCollect = false;
								collectionIcon.setImageResource(R.mipmap.detail_collection_n);
							}
						} else {
							AlertHelper.showToast(response.message);
						}
					}
				}, null);
		App.queue.add(check);
	}

	private void collect(long uid, long fid) {
		Map<String, String> params = new HashMap<>();
		params.put("fid", "" + fid);
		params.put("uid", "" + uid);
		// Like zan, sends "0" to remove the favourite and "1" to add it, and flips isCollect only
		// after the server reports success.
		params.put("action", isCollect ? "0" : "1");
		RequestHelper<Base> collection = new RequestHelper<>(Conf.collection, params, Base.class, new Response.Listener<Base>() {
			@Override
			public void onResponse(Base response) {
				if (response.status == 2) {
					if (isCollect) {
						isCollect = false;
						collectionIcon.setImageResource(R.mipmap.detail_collection_n);
					} else {
						isCollect = true;
						collectionIcon.setImageResource(R.mipmap.detail_collection_p);
					}
				} else {
					AlertHelper.showToast(response.message);
				}
			}
		}, null);
		App.queue.add(collection);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After the login screen returns, the like and favourite status are loaded for the user
		// who is now logged in.
		if (requestCode == 1001 && App.isLogin()) {
			checkZan(aid, App.getCurrentUser().id);
			checkCollection(App.getCurrentUser().id, aid);
		}
		// Results for request codes owned by a share platform's SSO handler are passed to it so
		// its authorisation can finish.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	private void initShare() {
		// The same WeChat app id and secret are used for both the chat and the Moments handler
		// below.
		String appId = "YOUR_WEIXIN_APP_ID";
		String appSecret = "YOUR_WEIXIN_APP_SECRET";
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(this, appId, appSecret);
		wxHandler.addToSocialSDK();

		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(this, appId, appSecret);
		// The second handler is marked for Moments, so the share panel offers chats and Moments
		// separately.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		// QQ分享
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this,
				"YOUR_QQ_APP_ID",
				"YOUR_QQ_APP_KEY");
		qqSsoHandler.addToSocialSDK();

		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this,
				"YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		qZoneSsoHandler.addToSocialSDK();
		// Weibo is set as the controller's SSO handler instead of being added through
		// addToSocialSDK like the others.
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
	}

	private void login() {
		String phone = SharedPrefHelper.getString("phone");
		String pwd = SharedPrefHelper.getString("pwd");
		String auto = SharedPrefHelper.getString("autoLogin");
		// Logs in only when auto-login is "1" and both the stored phone and password are
		// non-empty; the password is sent as its MD5 hash.
		if ("1".equals(auto) && !"".equals(phone) && !"".equals(pwd)) {
			Map<String, String> params = new HashMap<>();
			params.put("loginname", phone);
			params.put("pwd", Utils.md5(pwd));
			RequestHelper<Data.BaseUser> login = new RequestHelper<>(Conf.login, params, Data.BaseUser.class,
					new Response.Listener<Data.BaseUser>() {
						@Override
						public void onResponse(Data.BaseUser response) {
							// On success the user is stored in App only; this screen's views and
							// like or favourite state are not updated here.
							if (response.status == 2) {
								Data.User user = response.data;
								App.setUser(user);
							}
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
			App.queue.add(login);
		}
	}

	private void thirdLogin() {
		String temp = App.sharedPreferences.getString("thirdUser", "");
		// The stored profile is kept as JSON under "thirdUser" and turned back into a ThirdUser
		// with Gson.
		Data.ThirdUser thirdUser = new Gson().fromJson(temp, Data.ThirdUser.class);
		thirdtype = thirdUser.thirdtype;
		mbuid = thirdUser.mbuid;
		accesstoken = thirdUser.accesstoken;
		screenname = thirdUser.screenname;
		imageurl = thirdUser.imageurl;
		expiresin = thirdUser.expiresin;
		gender = thirdUser.gender;
		verified = thirdUser.verified;
		descinfo = thirdUser.descinfo;
		refreshtoken = thirdUser.refreshtoken;
		unionid = thirdUser.unionid;

		// thirdtype is always sent; every other field is added only when it is non-null and
		// non-empty.
		Map<String, String> params = new HashMap<>();
		params.put("thirdtype", thirdtype);
		if (mbuid != null && !"".equals(mbuid)) {
			params.put("mbuid", mbuid);
		}
		if (accesstoken != null && !"".equals(accesstoken)) {
			params.put("accesstoken", accesstoken);
		}
		if (screenname != null && !"".equals(screenname)) {
			params.put("screenname", screenname);
		}
		if (imageurl != null && !"".equals(imageurl)) {
			params.put("imageurl", imageurl);
		}
		if (expiresin != null && !"".equals(expiresin)) {
			params.put("expiresin", expiresin);
		}
		if (verified != null && !"".equals(verified)) {
			params.put("verified", verified);
		}
		if (descinfo != null && !"".equals(descinfo)) {
			params.put("descinfo", descinfo);
		}
		if (gender != null && !"".equals(gender)) {
			params.put("gender", gender);
		}
		if (refreshtoken != null && !"".equals(refreshtoken)) {
			params.put("refreshtoken", refreshtoken);
		}
		if (unionid != null && !"".equals(unionid)) {
			params.put("unionid", unionid);
		}
		RequestHelper<Data.BaseUser> userRequestHelper = new RequestHelper<>(Conf.thirdLogin, params,
				Data.BaseUser.class, new Response.Listener<Data.BaseUser>() {
			@Override
			public void onResponse(Data.BaseUser response) {
				if (response.status == 2) {
					// thirdtype must be a numeric string, since it is parsed with Integer.parseInt
					// into App.loginType.
					App.loginType = Integer.parseInt(thirdtype);
					App.setUser(response.data);
					// For loginType 102, 103 or 100 the user's name is also copied into App's
					// QQname, Weixinname or Weiboname field; other types only set the user.
					if (App.loginType == 102) {
						App.QQname = App.getCurrentUser().username;
					} else if (App.loginType == 103) {
						App.Weixinname = App.getCurrentUser().username;
					} else if (App.loginType == 100) {
						App.Weiboname = App.getCurrentUser().username;
					}

				} else {
					AlertHelper.showToast(response.message);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Utils.log(error.getMessage());
				AlertHelper.showToast("网络异常");
			}
		});
		App.queue.add(userRequestHelper);
	}
}
