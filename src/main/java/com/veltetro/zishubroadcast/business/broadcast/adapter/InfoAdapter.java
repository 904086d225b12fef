/*
 * Feeds a list view with info rows: title, source plus creation date, a score, and an optional
 * rounded image. The list is replaced through setData, which triggers a redraw. Each getView call
 * fills the row again from that list, using a holder cached in the recycled view's tag.
 */
package com.veltetro.zishubroadcast.business.broadcast.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.util.GlideRoundTransform;

import java.util.List;

public class InfoAdapter extends BaseAdapter {
    List<Data.Info> list;
    Context context;
    public InfoAdapter(List<Data.Info> list, Context context) {
        this.list = list;
        this.context=context;
    }

    public void setData(List<Data.Info> list){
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView==null){
            convertView= View.inflate(context, R.layout.item_info,null);
            holder=new ViewHolder();

            holder.title=(TextView)convertView.findViewById(R.id.item_info_title);
            holder.from=(TextView)convertView.findViewById(R.id.item_info_from);
            holder.recommend=(TextView)convertView.findViewById(R.id.item_info_recommend);
            holder.img=(ImageView)convertView.findViewById(R.id.item_info_img);
            convertView.setTag(holder);
        }
        else{
            holder=(ViewHolder)convertView.getTag();
        }

        holder.title.setText(list.get(position).title);
        String time=list.get(position).createtime;
        // Only strings longer than 10 characters are cut to their first 10; shorter ones are shown
        // whole, so a short time does not throw here.
        if(time.length()>10){
            time=time.substring(0,10);
        }
        holder.from.setText(list.get(position).fromsource+"  "+time);
        // The stored point is divided by ten for display, so 85 shows as "8.5分" and 90 as "9.0分",
        // because a double always prints with a decimal.
        double d=list.get(position).point/10.0;
        holder.recommend.setText(d+"分");

        // An image is loaded only for a non-null, non-empty URL; otherwise the view ends up GONE,
        // which matters because a recycled row may still carry the previous row's visibility and
        // picture.
        if(list.get(position).imgurl!=null&&!"".equals(list.get(position).imgurl)) {
            holder.img.setVisibility(View.VISIBLE);
            Glide.with(context).load(list.get(position).imgurl).crossFade().placeholder(R.mipmap.default_img).error(R.mipmap.default_img).transform(new GlideRoundTransform(context)).into(holder.img);
        }
        else {
            holder.img.setVisibility(View.VISIBLE);
            holder.img.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class ViewHolder{
        TextView title;
        TextView from;
        TextView recommend;
        ImageView img;
    }
}
