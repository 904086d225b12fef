/*
 * Lists users with avatar, name, an authtype badge and a follow button, and sends follow or
 * unfollow requests. getView binds a row through a ViewHolder kept in the view's tag and sets the
 * button background from isfans. Tapping a followed user first shows a confirmation dialog whose
 * positive button goes on to doCare; tapping anyone else calls doCare at once. doCare posts to the
 * shared request queue and, on a status-2 reply, flips isfans in the list, shows a toast and
 * refreshes the rows.
 */
package com.veltetro.zishubroadcast.business.discovery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.bumptech.glide.Glide;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.entity.Base;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.util.CircleTransform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CareAdapter extends BaseAdapter{
	/**
	 * Swapped by setData; the click handlers and request replies read and write records in this
	 * list by position.
	 */
	List<Data.Fans> fansList;
	Context context;
	
	public CareAdapter(List<Data.Fans> list, Context context) {
		this.fansList=list;
		this.context=context;
	}

	@Override
	public int getCount() {
		return fansList.size();
	}
	public void setData(List<Data.Fans> list) {
		fansList=list;
		notifyDataSetChanged();
		
	}

	@Override
	public Object getItem(int position) {
		return fansList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if(convertView==null){
			convertView=View.inflate(context, R.layout.item_care, null);
			holder=new ViewHolder();
			holder.img=(ImageView)convertView.findViewById(R.id.item_fans_img);
			holder.level=(ImageView)convertView.findViewById(R.id.item_fans_level);
			holder.name=(TextView)convertView.findViewById(R.id.item_fans_name);
			holder.doCare=(TextView)convertView.findViewById(R.id.item_fans_care);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}

		// "/50/" segments in the avatar path become "/180/", and a null image leaves an empty path
		// with user_logo as placeholder and error image.
		String imgPath="";
		if(fansList.get(position).userimg!=null){
			imgPath=fansList.get(position).userimg.replace("/50/", "/180/");
		}
		Glide.with(context).load(imgPath).error(R.mipmap.user_logo).placeholder(R.mipmap.user_logo)
		.crossFade().transform(new CircleTransform(context)).into(holder.img);
		holder.name.setText(fansList.get(position).username);
		if(fansList.get(position).authtype==1){
			holder.level.setImageResource(R.mipmap.v1s);
		}else if(fansList.get(position).authtype==2){
			holder.level.setImageResource(R.mipmap.v2s);
		}else if(fansList.get(position).authtype==3){
			holder.level.setImageResource(R.mipmap.v3s);
		}else{
			holder.level.setImageResource(R.mipmap.v0s);
		}
		
		// isfans 1 shows the undo background and any other value the follow one; both branches set
		// it so a reused row does not keep a stale button.
		if(fansList.get(position).isfans==1){
			holder.doCare.setBackgroundResource(R.mipmap.undo_care_s);
		}else{
			holder.doCare.setBackgroundResource(R.mipmap.care_s);
		}
		holder.doCare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(fansList.get(position).isfans==1){//0=weiguanzhu 1=yiguanzhu 
					// cancelable(false) keeps the dialog up until a button is pressed; only the
					// positive button has a callback, so the negative one sends nothing.
					new MaterialDialog.Builder(context).widgetColorRes(R.color.purple).positiveColorRes(R.color.purple).negativeColorRes(R.color.purple).titleColorRes(R.color.purple).title("提示").content("确认取消关注吗").positiveText("确定").negativeText("取消").cancelable(false).callback(new MaterialDialog.ButtonCallback() {
				            @Override
				            public void onPositive(MaterialDialog dialog) {
				                super.onPositive(dialog);
				                doCare(position);
				            }
				        }).show();
				}else{
					doCare(position);
				}
			}
		});
			return convertView;
        }
	private void doCare(final int position) {
		Map<String,String> params=new HashMap<String,String>();
		params.put("uid", App.getCurrentUser().id+"");
		// The target is uid when it is nonzero, otherwise id: with uid 0 and id 42 the request
		// sends targetuid "42".
		if(fansList.get(position).uid==0){
			params.put("targetuid", fansList.get(position).id+"");
		}else{
			params.put("targetuid", fansList.get(position).uid+"");
		}
		// action keeps isfans as it was at send time, so the request asks for "0" when it is 1 and
		// "1" for any other value, and the reply sets the opposite of that captured value.
		final int action=fansList.get(position).isfans;
		if(action==1){
			params.put("action","0");
		}else{
			params.put("action","1");
		}
		RequestHelper<Base> careRequestHelper=new RequestHelper<Base>(Conf.doCare, params, Base.class, new Response.Listener<Base>() {
			@Override
			public void onResponse(Base response) {
				if(response.status==2){
					if(action==1){
						fansList.get(position).isfans=0;
						AlertHelper.showToast("已取消关注");
					}else{
						fansList.get(position).isfans=1;
						AlertHelper.showToast("关注成功");
					}
					notifyDataSetChanged();
				}else{
					AlertHelper.showToast(response.message);
				}
			}
		},null);
		App.queue.add(careRequestHelper);
	}
	        private class ViewHolder{
	        	ImageView img;
	        	ImageView level;
	        	TextView name;
	        	TextView doCare;
				
	        }

}
