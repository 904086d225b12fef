/*
 * Ranking screen with three tabs; each tab reloads the list from the server with its own
 * actiontype (100, 110 or 120). getData posts a Volley request with that actiontype and the
 * current user's id, and the response replaces the adapter's data, while an empty or missing list
 * reveals the noResult text, which also acts as a retry button. Tapping a row goes back to the
 * user's own "me" page when the row is the current user, and otherwise opens that user's profile.
 * Share platforms are registered through initShare in onCreate; the share button then sends a
 * screenshot through the Umeng share panel.
 */
package com.veltetro.zishubroadcast.business.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.MainActivity;
import com.veltetro.zishubroadcast.business.common.adapter.TopAdapter;
import com.veltetro.zishubroadcast.business.mine.PersonCenterActivity;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.Utils;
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
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 播音榜单
 * 
 */
public class TopListActivity extends AppCompatActivity {

	Context context = this;

	RadioGroup radioGroup;

	RadioButton check1, check2,check3;

	ListView listView;

	LoadingDialog dialog;

	/**
	 * Replaced by each successful response; onItemClick reads rows by position from this field,
	 * and setData hands the adapter the same list.
	 */
	List<Data.TopList> list = new ArrayList<>();

	TopAdapter adapter;

	TextView noResult;

	/**
	 * Tab code sent as "actiontype"; it starts at the first tab's value and is changed by the
	 * radio group listener before each reload.
	 */
	int actiontype = 100;

	// 友盟分享服务
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_list);
		// initView must run before getData, since the request code shows the dialog and hides
		// noResult, both created there.
		initView();
		getData();
		initShare();
	}

	private void initView() {
		radioGroup = (RadioGroup) findViewById(R.id.top_radio);
		check1 = (RadioButton) findViewById(R.id.check1);
		check2 = (RadioButton) findViewById(R.id.check2);
		check3 = (RadioButton) findViewById(R.id.check3);

		listView = (ListView) findViewById(R.id.top_list);
		noResult = (TextView) findViewById(R.id.no_result);
		adapter = new TopAdapter(list, context);
		listView.setAdapter(adapter);

		// Tapping the empty-result text retries the request for the current tab.
		noResult.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getData();
			}
		});

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.check1:
						actiontype = 100;
						getData();
						break;
					case R.id.check2:
						actiontype = 110;
						getData();
						break;
					case R.id.check3:
						actiontype = 120;
						getData();
						break;
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row whose id equals the logged-in user's goes back to MainActivity with
				// CLEAR_TOP and App.needMine set, as the settings screen does; any other id opens
				// PersonCenterActivity with that id as "tId".
				if (list.get(position).id == App.getCurrentUser().id) {
					Intent intent = new Intent(context, MainActivity.class);    //跳到"我"
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					App.needMine = true;
					finish();
				} else {
					Intent intent = new Intent(context, PersonCenterActivity.class);
					intent.putExtra("tId", list.get(position).id);
					context.startActivity(intent);
				}
			}
		});
		// Hidden until a response reports an empty list.
		noResult.setVisibility(View.GONE);
	}

	
	public void topClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
			
		case R.id.right:	//分享
			// The screen is captured without the status bar; the same bitmap is used for every
			// platform's content and as the controller's default image.
			Bitmap bm = Utils.snapShotWithoutStatusBar(this);

			QQShareContent qqShareContent = new QQShareContent();
			QZoneShareContent qzoneShareContent = new QZoneShareContent();

			WeiXinShareContent weixinShareContent = new WeiXinShareContent();
			CircleShareContent circleShareContent = new CircleShareContent();

			SinaShareContent sinaShareContent = new SinaShareContent();
			TencentWbShareContent tencentWbShareContent = new TencentWbShareContent();

			qqShareContent.setShareImage(new UMImage(this, bm));
			qzoneShareContent.setShareImage(new UMImage(this, bm));
			weixinShareContent.setShareImage(new UMImage(this, bm));
			sinaShareContent.setShareImage(new UMImage(this, bm));
			tencentWbShareContent.setShareImage(new UMImage(this, bm));
			circleShareContent.setShareImage(new UMImage(this, bm));

			// One content object per platform, each carrying the screenshot, so the image is
			// attached whichever target the user picks.
			mController.setShareMedia(qqShareContent);
			mController.setShareMedia(qzoneShareContent);
			mController.setShareMedia(weixinShareContent);
			mController.setShareMedia(sinaShareContent);
			mController.setShareMedia(tencentWbShareContent);
			mController.setShareMedia(circleShareContent);


			mController.setShareImage(new UMImage(this, bm));

			mController.openShare(this, false);
			break;
		}
	}


	private void getData() {
		// A new dialog on each call; the field keeps the latest one for the callbacks.
		dialog = new LoadingDialog(context);
		dialog.show();
		noResult.setVisibility(View.GONE);
		Map<String, String> params = new HashMap<>();
		// Both values are sent as strings; uid is the current user's id.
		params.put("actiontype", actiontype+"");
		params.put("uid", App.getCurrentUser().id + "");
		RequestHelper<Data.BaseTopList> topListRequestHelper = new RequestHelper<>(
				Conf.getTopList,
				params,
				Data.BaseTopList.class,
				new Response.Listener<Data.BaseTopList>() {
					@Override
					public void onResponse(Data.BaseTopList response) {
						//隐藏进度框
						if(dialog!=null &&dialog.isShowing()){
							dialog.dismiss();
						}
						// Only status 2 updates the list; any other status just dismisses the
						// dialog and keeps the rows already shown.
						if (response.status == 2) { // 状态正常
							if (response.data == null || response.data.size() == 0) {// 榜单空
								noResult.setVisibility(View.VISIBLE);
							}
							// A null list is replaced with an empty one, so the adapter and the
							// click handler always get a list.
							list = response.data;
							if (list == null) {
								list = new ArrayList<>();
							}
							adapter.setData(list);

						}
					}
				},
				new Response.ErrorListener() {
					// A network error only dismisses the dialog; noResult stays hidden because
					// getData hid it before sending.
					@Override
					public void onErrorResponse(VolleyError error) {
						//隐藏进度框
						if(dialog!=null &&dialog.isShowing()){
							dialog.dismiss();
						}
					}
				}
		);
		App.queue.add(topListRequestHelper);
	}

	private void initShare() {
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		wxHandler.addToSocialSDK();

		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		// Built from the same id and key as the handler above; setToCircle(true) makes it a
		// separate share target.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, "YOUR_QQ_APP_ID",
				"YOUR_QQ_APP_KEY");
		qqSsoHandler.addToSocialSDK();

		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this,"YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		qZoneSsoHandler.addToSocialSDK();

		// This platform's single sign-on handler is set on the controller's config instead of
		// being added through addToSocialSDK.
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
	}
	
}
