/*
 * Shows one news item picked by the fid extra. Online, it requests the detail, and that request's
 * callbacks then load the hot comments and the recommendations and, for a logged-in user, the like
 * and favourite states. Offline, it renders the JSON cached under that fid in the InfoCache
 * preferences. The detail, isZan and isCollect fields are the state the click handlers read, so
 * liking, favouriting, commenting and sharing wait until detail is set. Share content is built at
 * click time from detail and from share_url, which showDetail fills.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 资讯详情。无网络时读OfflineDownload缓存在InfoCache里的详情
 */
public class InfoDetailActivity extends AppCompatActivity {
	/**
	 * The activity itself, used as the Context for intents, adapters and dialogs, including inside
	 * request callbacks.
	 */
	Context context = this;
	/**
	 * Created only on the online path, so it stays null offline; both places that dismiss it check
	 * for null first.
	 */
	LoadingDialog dialog;

	/**
	 * Id of the item, read from the intent in initView and 0 when the extra is missing; it keys
	 * the offline cache, every request and the comment screen.
	 */
	long fid;
	/**
	 * Image URL passed by the opener; when it is null or empty, sharing falls back to the app
	 * logo.
	 */
	String img;
	/**
	 * Null until showDetail runs; the click handlers test it and show a waiting toast instead of
	 * acting.
	 */
	Data.InfoDetail detail;

	//详情
	WebView web;
	TextView title, from;
	TextView zan_count;
	ImageView zanIcon;
	ImageView collectionIcon;

	//评论
	ListViewForScrollView hotCommentList;
	CommentAdapter hotCommentAdapter;

	//推荐
	ListViewForScrollView recommendList;
	List<Data.Info> infoList = new ArrayList<>();

	/**
	 * Target of every share, set by showDetail to either the server share page for the id or the
	 * item's own url.
	 */
	String share_url;

	/**
	 * Like and favourite states from the check requests; zan and collect send the opposite action
	 * and flip these only on success.
	 */
	boolean isZan, isCollect;

	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_detail);
		// initView must run first because it reads fid, which both branches below need.
		initView();
		initShare();
		if (Utils.isNetworkConnected(context)) {
			dialog = new LoadingDialog(context);
			dialog.show();
			getInfoDetail();
		} else {
			// Offline, the detail comes from the JSON text stored under fid; a missing key gives
			// "" and nothing is shown, and comments and recommendations are not requested at all.
			String cache = getSharedPreferences("InfoCache", 0).getString(fid + "", "");
			if (!"".equals(cache)) {
				showDetail(new Gson().fromJson(cache, Data.InfoDetail.class));
			}
			AlertHelper.showToast("网络不可用，部分功能可能无法正常使用");
		}
	}

	private void initView() {
		fid = getIntent().getLongExtra("fid", 0);
		img = getIntent().getStringExtra("img");

		web = (WebView) findViewById(R.id.detail_web);
		title = (TextView) findViewById(R.id.detail_title);
		from = (TextView) findViewById(R.id.detail_from);
		zan_count = (TextView) findViewById(R.id.detail_zan_count);
		zanIcon = (ImageView) findViewById(R.id.detail_ding_icon);
		collectionIcon = (ImageView) findViewById(R.id.detail_collection_icon);

		recommendList = (ListViewForScrollView) findViewById(R.id.recommend_list);
		hotCommentList = (ListViewForScrollView) findViewById(R.id.hot_comment_list);

		hotCommentAdapter = new CommentAdapter(new ArrayList<Data.Comment>(), context);
		hotCommentList.setAdapter(hotCommentAdapter);

		web.setWebViewClient(new WebViewClient());
		WebSettings webSettings = web.getSettings();
		webSettings.setDefaultTextEncodingName("UTF-8");
		//设置字体大小
		WebSettings.TextSize[] sizes = {WebSettings.TextSize.SMALLEST, WebSettings.TextSize.SMALLER,
				WebSettings.TextSize.NORMAL, WebSettings.TextSize.LARGER, WebSettings.TextSize.LARGEST};
		// The saved content_size indexes the five sizes, from 0 (smallest) to 4 (largest); the
		// default of 2 gives NORMAL.
		webSettings.setTextSize(sizes[App.sharedPreferences.getInt("content_size", 2)]);

		recommendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// When there are no recommendations the adapter still shows one placeholder row,
				// so this check keeps a tap on it from calling infoList.get(0).
				if (infoList.size() > 0) {
					Intent intent = new Intent(context, InfoDetailActivity.class);
					intent.putExtra("fid", infoList.get(position).id);
					intent.putExtra("img", infoList.get(position).imgurl);
					startActivity(intent);
					// Finishing swaps this screen for the new item instead of stacking detail
					// screens.
					finish();
				}
			}
		});
	}

	private void showDetail(Data.InfoDetail data) {
		detail = data;
		title.setText(detail.title);
		// A null createtime shows as blank instead of the text null.
		from.setText(detail.fromsource + "  " + (detail.createtime == null ? "" : detail.createtime));
		zan_count.setText(detail.dingcount + "");
		// Items with HTML text are written to a cache file named by the id and loaded from it, and
		// they share the server page Conf.SHARE_URL + id; other items load and share their own
		// url.
		if (detail.txtdetail != null && !"".equals(detail.txtdetail)) {
			web.loadUrl("file://" + FileUtil.getHtmlPath(context, detail.txtdetail, detail.id + ""));
			share_url = Conf.SHARE_URL + detail.id;
		} else {
			web.loadUrl(detail.url);
			share_url = detail.url;
		}
	}

	private void getInfoDetail() {
		Map<String, String> params = new HashMap<>();
		params.put("fid", "" + fid);
		RequestHelper<Data.BaseInfoDetail> infoDetailRequestHelper = new RequestHelper<>(Conf.getNewsDetail,
				params, Data.BaseInfoDetail.class, new Response.Listener<Data.BaseInfoDetail>() {
			@Override
			public void onResponse(Data.BaseInfoDetail response) {
				// Status 2 marks success in every response handled here.
				if (response.status == 2) {
					showDetail(response.data);
				} else {
					AlertHelper.showToast(response.message);
				}
				// Comments and recommendations load even when the detail failed; the like and
				// favourite checks send a user id, so they run only for a logged-in user.
				getComment();
				getRecommend();
				if (App.isLogin()) {
					checkZan();
					checkCollection();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// After a network failure the like and favourite states are not checked, so isZan
				// and isCollect stay false.
				AlertHelper.showToast("网络异常");
				getComment();
				getRecommend();
			}
		});
		App.queue.add(infoDetailRequestHelper);
	}

	private void getRecommend() {
		Map<String, String> params = new HashMap<>();
		RequestHelper<Data.BaseInfo> baseInfoRequestHelper = new RequestHelper<>(Conf.getRecommend,
				params, Data.BaseInfo.class, new Response.Listener<Data.BaseInfo>() {
			@Override
			public void onResponse(Data.BaseInfo response) {
				// This callback, on success or failure, is the only place that closes the loading
				// dialog opened in onCreate.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if (response.status == 2) {
					infoList.clear();
					infoList.addAll(response.data);
					// Rows are numbered from 1, as "1." followed by the title; an empty result
					// shows the single placeholder row instead.
					String[] str = new String[infoList.size()];
					for (int i = 0; i < str.length; i++) {
						str[i] = (i + 1) + "." + infoList.get(i).title;
					}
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
		params.put("fid", "" + fid);
		params.put("pageindex", "1");
		params.put("pagesize", "10");
		RequestHelper<Data.BaseComment> commentRequestHelper = new RequestHelper<>(Conf.getComment
				, params, Data.BaseComment.class, new Response.Listener<Data.BaseComment>() {
			@Override
			public void onResponse(Data.BaseComment response) {
				if (response.status == 2) {
					List<Data.Comment> commentList = response.data;
					findViewById(R.id.no_comment).setVisibility(commentList.size() > 0 ? View.GONE : View.VISIBLE);
					// Only the first page of ten is requested and at most two comments are shown.
					// Five comments give rows 0 and 1; none shows the no_comment view with an
					// empty list.
					hotCommentAdapter.setData(new ArrayList<>(commentList.subList(0, Math.min(2, commentList.size()))));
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
				// CLEAR_TOP returns to an existing MainActivity and closes the screens above it,
				// this one included.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case R.id.detail_more_comment:
			case R.id.detail_comment:
				// Commenting passes the title, so it waits for the detail first and then for
				// login. Login is started with request code 1001 so that onActivityResult can
				// recheck the states.
				if (detail == null) {
					AlertHelper.showToast("等待数据加载");
				} else if (App.isLogin()) {
					Intent intent1 = new Intent(context, CommentActivity.class);
					intent1.putExtra("fid", fid);
					intent1.putExtra("title", detail.title);
					startActivity(intent1);
				} else {
					startActivityForResult(new Intent(context, LoginActivity.class), 1001);
				}
				break;
			case R.id.detail_collection:
			case R.id.detail_ding:
				// Unlike commenting, this checks login before the detail, because the zan and
				// collect requests send the user id.
				if (!App.isLogin()) {
					AlertHelper.showToast("请先登录");
					startActivityForResult(new Intent(context, LoginActivity.class), 1001);
				} else if (detail == null) {
					AlertHelper.showToast("等待数据加载");
				} else if (v.getId() == R.id.detail_ding) {
					zan();
				} else {
					collect();
				}
				break;
			case R.id.detail_share:
				if (detail == null) {
					AlertHelper.showToast("等待数据加载");
					break;
				}
				// One image serves every platform: the logo resource when no img extra was given,
				// otherwise the image URL.
				UMImage image = img == null || "".equals(img) ? new UMImage(this, R.mipmap.logo) : new UMImage(this, img);
				QQShareContent qqShareContent = new QQShareContent();
				qqShareContent.setShareContent(detail.title);
				qqShareContent.setTargetUrl(share_url);
				qqShareContent.setShareImage(image);
				QZoneShareContent qzone = new QZoneShareContent();
				qzone.setShareContent(detail.title);
				qzone.setTargetUrl(share_url);
				qzone.setShareImage(image);
				WeiXinShareContent weixinContent = new WeiXinShareContent();
				weixinContent.setShareContent(detail.title);
				weixinContent.setTargetUrl(share_url);
				weixinContent.setShareImage(image);
				CircleShareContent circleMedia = new CircleShareContent();
				circleMedia.setTitle(detail.title);
				circleMedia.setShareContent(detail.title);
				circleMedia.setTargetUrl(share_url);
				circleMedia.setShareImage(image);
				SinaShareContent sinaContent = new SinaShareContent();
				// The Sina content gets no target url, so the link is appended to the text
				// instead.
				sinaContent.setShareContent(detail.title + share_url);
				sinaContent.setShareImage(image);
				TencentWbShareContent tencentContent = new TencentWbShareContent();
				tencentContent.setShareContent(detail.title);
				tencentContent.setTargetUrl(share_url);
				tencentContent.setShareImage(image);
				mController.setShareMedia(qqShareContent);
				mController.setShareMedia(qzone);
				mController.setShareMedia(weixinContent);
				mController.setShareMedia(sinaContent);
				mController.setShareMedia(tencentContent);
				mController.setShareMedia(circleMedia);
				mController.openShare(this, false);
				break;
		}
	}

	/**
	 * Valid only with a logged-in user, because it reads the current user's id; every caller
	 * checks App.isLogin first.
	 */
	private Map<String, String> userParams() {
		Map<String, String> params = new HashMap<>();
		params.put("fid", "" + fid);
		params.put("uid", "" + App.getCurrentUser().id);
		return params;
	}

	private void checkZan() {
		RequestHelper<Data.BaseIsDing> isDingRequestHelper = new RequestHelper<>(Conf.checkZan, userParams()
				, Data.BaseIsDing.class, new Response.Listener<Data.BaseIsDing>() {
			@Override
			public void onResponse(Data.BaseIsDing response) {
				if (response.status == 2) {
					// Data 1 means the user has already liked the item; any other value counts as
					// not liked.
					isZan = response.data == 1;
					zanIcon.setImageResource(isZan ? R.mipmap.detail_zan_p : R.mipmap.detail_zan_n);
				} else {
					AlertHelper.showToast(response.message);
				}
			}
		}, null);
		App.queue.add(isDingRequestHelper);
	}

	private void zan() {
		Map<String, String> params = userParams();
		// Action 1 adds a like and 0 removes it, chosen from the state before the request.
		params.put("action", isZan ? "0" : "1");
		RequestHelper<Base> zanRequestHelper = new RequestHelper<>(Conf.zan, params, Base.class, new Response.Listener<Base>() {
			@Override
			public void onResponse(Base response) {
				if (response.status == 2) {
					// The count moves by the state still held, and then the state flips: not liked
					// with a count of 7 becomes liked with 8.
					detail.dingcount += isZan ? -1 : 1;
					isZan = !isZan;
					zanIcon.setImageResource(isZan ? R.mipmap.detail_zan_p : R.mipmap.detail_zan_n);
					zan_count.setText("" + detail.dingcount);
				} else {
					AlertHelper.showToast(response.message);
				}
			}
		}, null);
		App.queue.add(zanRequestHelper);
	}

	private void checkCollection() {
		RequestHelper<Data.BaseIsDing> check = new RequestHelper<>(Conf.checkCollection, userParams(), Data.BaseIsDing.class,
				new Response.Listener<Data.BaseIsDing>() {
					@Override
					public void onResponse(Data.BaseIsDing response) {
						if (response.status == 2) {
							isCollect = response.data == 1;
							collectionIcon.setImageResource(isCollect ? R.mipmap.detail_collection_p : R.mipmap.detail_collection_n);
						} else {
							AlertHelper.showToast(response.message);
						}
					}
				}, null);
		App.queue.add(check);
	}

	private void collect() {
		Map<String, String> params = userParams();
		// The same toggle as zan, without a count: action 1 adds the favourite, 0 removes it, and
		// isCollect flips only on status 2.
		params.put("action", isCollect ? "0" : "1");
		RequestHelper<Base> collection = new RequestHelper<>(Conf.collection, params, Base.class, new Response.Listener<Base>() {
			@Override
			public void onResponse(Base response) {
				if (response.status == 2) {
					isCollect = !isCollect;
					collectionIcon.setImageResource(isCollect ? R.mipmap.detail_collection_p : R.mipmap.detail_collection_n);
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
		// Returning from the login screen started with 1001 refreshes the like and favourite icons
		// if the user is now logged in.
		if (requestCode == 1001 && App.isLogin()) {
			checkZan();
			checkCollection();
		}
		// The share SDK keeps its single-sign-on handlers keyed by request code; results for them
		// are passed on here so that authorization can finish.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Registers the share platforms before any share panel opens: a WeChat chat handler, a second
	 * WeChat handler set to Moments, QQ and QZone handlers, and a Sina handler on the controller's
	 * config.
	 */
	private void initShare() {
		String appId = "YOUR_WEIXIN_APP_ID";
		String appSecret = "YOUR_WEIXIN_APP_SECRET";
		new UMWXHandler(this, appId, appSecret).addToSocialSDK();
		UMWXHandler wxCircleHandler = new UMWXHandler(this, appId, appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
		new UMQQSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY").addToSocialSDK();
		new QZoneSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY").addToSocialSDK();
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
	}
}
