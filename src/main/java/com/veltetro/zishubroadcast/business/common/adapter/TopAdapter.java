/*
 * Renders a ranked list of users with rank number, avatar, name, heat value and a badge chosen by
 * authtype. setData replaces the list, turning null into an empty list, and sorts it before
 * refreshing; the constructor keeps the list as given without sorting. Rank numbers come from the
 * row position, so they follow whatever order the list holds.
 */
package com.veltetro.zishubroadcast.business.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.util.CircleTransform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TopAdapter extends BaseAdapter {
	List<Data.TopList> list;
	Context context;
	public TopAdapter(List<Data.TopList> list, Context context) {
		this.list=list;
		this.context=context;
	}
	public void setData(List<Data.TopList> list){
		if(list==null){
			this.list=new ArrayList<Data.TopList>();
		}else{
			this.list=list;
		}
		// Collections.sort needs Data.TopList to be Comparable and reorders the passed list
		// itself, using the entries' own compareTo.
		Collections.sort(this.list);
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
		if(convertView==null){
			holder=new ViewHolder();
			convertView=View.inflate(context, R.layout.item_top_list, null);
			holder.heat=(TextView)convertView.findViewById(R.id.item_top_list_heat);
			holder.name=(TextView)convertView.findViewById(R.id.item_top_list_name);
			holder.num=(TextView)convertView.findViewById(R.id.item_top_list_num);
			holder.img=(ImageView)convertView.findViewById(R.id.item_top_list_img);
			holder.level=(ImageView)convertView.findViewById(R.id.item_top_list_level);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		// Every "/50/" segment in the avatar path becomes "/180/", e.g. ".../50/a.jpg" becomes
		// ".../180/a.jpg"; a null image leaves the empty string, and user_logo is set as both
		// placeholder and error image.
		String imgPath="";
		if(list.get(position).userimg!=null){
			imgPath=list.get(position).userimg.replace("/50/", "/180/");
		}
		Glide.with(context).load(imgPath).error(R.mipmap.user_logo).placeholder(R.mipmap.user_logo)
		.crossFade().transform(new CircleTransform(context)).into(holder.img);
		// Position 0 is shown as "1." and position 9 as "10.".
		holder.num.setText((position+1)+".");
		holder.name.setText(list.get(position).username);
		holder.heat.setText("人气："+list.get(position).heat);
		// authtype 1, 2 and 3 each pick their own badge; any other value, including 0, shows v0s.
		if(list.get(position).authtype==1)
			holder.level.setImageResource(R.mipmap.v1s);
		else if(list.get(position).authtype==2)
			holder.level.setImageResource(R.mipmap.v2s);
		else if(list.get(position).authtype==3)
			holder.level.setImageResource(R.mipmap.v3s);
		else holder.level.setImageResource(R.mipmap.v0s);
		return convertView;
	}
	private class ViewHolder{
		TextView name;
		TextView num;
		TextView heat;
		ImageView img;
		ImageView level;
	}
}
