/*
 * Binds a list of comment records to rows showing avatar, name, time, text and like count, and
 * sends like or unlike requests from a row. getView builds or reuses a row through a ViewHolder
 * cached in the view's tag. It then wires the author area and like icon to listeners that capture
 * the row position. zanComment posts the toggle to the shared request queue; on a status-2 reply
 * it flips that record's like flag and count in the same list and calls notifyDataSetChanged so
 * the row redraws.
 */
package com.veltetro.zishubroadcast.business.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.bumptech.glide.Glide;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.MainActivity;
import com.veltetro.zishubroadcast.business.login.LoginActivity;
import com.veltetro.zishubroadcast.business.mine.PersonCenterActivity;
import com.veltetro.zishubroadcast.entity.Base;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.CircleTransform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentAdapter extends BaseAdapter {
	/**
	 * Backing list read by every adapter method; setData swaps the reference and refreshes the
	 * rows.
	 */
	List<Data.Comment> list;
	Context context;
	
	public CommentAdapter(List<Data.Comment> list, Context context) {
		this.list=list;
		this.context=context;
	}
	public void setData(List<Data.Comment> list) {
		this.list=list;
		notifyDataSetChanged();
		
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		// A new row is inflated and its child views are looked up once; recycled rows take the
		// holder from the tag instead, so findViewById runs only on a row's first bind.
		if(convertView==null){
			convertView=View.inflate(context, R.layout.item_comment, null);
			holder=new ViewHolder();
			holder.img=(ImageView)convertView.findViewById(R.id.item_comment_img);
			holder.name=(TextView)convertView.findViewById(R.id.item_comment_name);
			holder.time=(TextView)convertView.findViewById(R.id.item_comment_time);
			holder.content=(TextView)convertView.findViewById(R.id.item_comment_content);
			holder.user=(LinearLayout)convertView.findViewById(R.id.item_comment_user);
			holder.zan=(ImageView)convertView.findViewById(R.id.item_comment_zan);
			holder.level=(ImageView)convertView.findViewById(R.id.level);
			holder.zanCount=(TextView)convertView.findViewById(R.id.item_comment_zan_count);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		
		holder.content.setText(list.get(position).cinfo);
		holder.name.setText(list.get(position).username);
		holder.time.setText(list.get(position).publishtime);
		holder.zanCount.setText(""+list.get(position).goodnum);//good num
		// Only a flag of 1 shows the liked icon, any other value the unliked one; both branches
		// set the image so a recycled row never keeps the previous row's icon.
		if(list.get(position).issupport==1){
			holder.zan.setImageResource(R.mipmap.zan_p_s);
		}else{
			holder.zan.setImageResource(R.mipmap.zan_n_s);
		}
		
		Glide.with(context).load(list.get(position).userimg).crossFade().placeholder(R.mipmap.default_user_logo)
		.error(R.mipmap.default_user_logo).transform(new CircleTransform(context)).into(holder.img);
		holder.user.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the author area of your own comment returns to MainActivity with
				// CLEAR_TOP and raises App.needMine. Any other author, or any tap while logged
				// out, opens PersonCenterActivity with the author's uid under the extra "tId".
				if(App.isLogin()&&(App.getCurrentUser().id==list.get(position).uid)){
					Intent intent=new Intent(context,MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
					App.needMine=true;
				}else{
					Intent intent=new Intent(context,PersonCenterActivity.class);
					intent.putExtra("tId", list.get(position).uid);
					context.startActivity(intent);
				}
			}
		});
		holder.zan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// zanComment reads App.getCurrentUser().id, so a logged-out user goes to login instead.
				if(App.isLogin()){
					zanComment(position);
				}else{
					context.startActivity(new Intent(context, LoginActivity.class));
				}
			}
		});
		// The level badge is hidden on every row.
		holder.level.setVisibility(View.GONE);
		return convertView;
	}
	private void zanComment(final int position) {
		Map<String,String> params=new HashMap<String,String>();
		 params.put("uid", App.getCurrentUser().id + "");
		 params.put("pointid", list.get(position).cid + "");
		 // zaned is read before sending, so the reply applies the opposite of the state at send
		 // time: for issupport 1 and goodnum 5 the action sent is "0", and a status-2 reply leaves
		 // issupport 0 and goodnum 4.
		 final boolean zaned = list.get(position).issupport==1;
		 params.put("action", zaned?"0":"1");
		 RequestHelper<Base> zan=new RequestHelper<Base>(Conf.zanComment, params, Base.class, new Response.Listener<Base>() {
			@Override
			public void onResponse(Base response) {
				// Any other status, or a failed request (no error listener is passed), leaves the
				// list unchanged.
				if(response.status==2){
					if(zaned){
						list.get(position).issupport=0;
						list.get(position).goodnum--;
					}else{
						list.get(position).issupport=1;
						list.get(position).goodnum++;
					}
					notifyDataSetChanged();
				}
			}
		},null);
		 App.queue.add(zan);
		
	}
	private class ViewHolder{
		ImageView img;
		TextView name;
		TextView content;
		TextView time;
		LinearLayout user;
		ImageView zan;
		ImageView level;
		TextView zanCount;
	}
}
