/*
 * Feeds a list view with activity rows: each row shows the address, a date range, a rounded image
 * loaded by Glide, and the activity name, with a hot icon after it when the item is flagged. The
 * list is held by reference and replaced through setData, which triggers a redraw. getCount,
 * getItem and getView all read that same list, so it must not be null. Row views are recycled
 * through a ViewHolder stored in each view's tag.
 */
package com.veltetro.zishubroadcast.business.broadcast.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.util.GlideRoundTransform;
import com.veltetro.zishubroadcast.util.Utils;

import java.util.List;

public class AcAdapter extends BaseAdapter {
    List<Data.Activities> list;
    Context context;

    public AcAdapter(List<Data.Activities> list, Context context) {
        this.list = list;
        this.context=context;
    }

    /**
     * Swaps in the new list reference and notifies observers so the bound view asks again for the
     * count and the rows.
     */
    public void setData(List<Data.Activities> list){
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
        // Only a fresh view inflates the layout and looks up its four children; a recycled view
        // reuses the holder from its tag, so every field below is set again on each call to
        // replace what another row left behind.
        if(convertView==null){
            holder=new ViewHolder();
            convertView=View.inflate(context, R.layout.item_activities,null);
            holder.title=(TextView)convertView.findViewById(R.id.item_ac_title);
            holder.time=(TextView)convertView.findViewById(R.id.item_ac_time);
            holder.address=(TextView)convertView.findViewById(R.id.item_ac_address);
            holder.img=(ImageView)convertView.findViewById(R.id.item_ac_img);
            convertView.setTag(holder);
        }
        else{
            holder=(ViewHolder)convertView.getTag();
        }
        holder.address.setText(list.get(position).address);
        // Both times must hold at least 10 characters or substring throws; longer timestamps keep
        // only their first 10 characters each, joined with "~".
        holder.time.setText(list.get(position).begintime.substring(0,10)+"~"+list.get(position).endtime.substring(0, 10));

        Glide.with(context).load(list.get(position).imgurl).placeholder(R.mipmap.default_img).error(R.mipmap.default_img).fitCenter().transform(new GlideRoundTransform(context)).into(holder.img);
        if (list.get(position).ishot) {
            // The span below covers only the last character, so the icon replaces the final one of
            // the three trailing spaces while the other two separate it from the name.
            SpannableString spannableString = new SpannableString(list.get(position).activityname + "   ");
            Drawable d = context.getResources().getDrawable(R.mipmap.icon_hot);
            // The icon's edge in pixels steps down with the value from Utils.getScreenHeight:
            // above 1500 gives 50, above 1000 gives 42, above 600 gives 32, otherwise 26, so a
            // height of 1280 gives 42x42. Bounds must be set because ImageSpan draws the drawable
            // at its bounds.
            if(Utils.getScreenHeight(context)>1500){
                d.setBounds(0, 0, 50, 50);
            }
            else if(Utils.getScreenHeight(context)>1000){
                d.setBounds(0, 0, 42, 42);
            }
            else if(Utils.getScreenHeight(context)>600) {
                d.setBounds(0, 0, 32, 32);
            }
            else{
                d.setBounds(0, 0, 26, 26);
            }
            ImageSpan span = new ImageSpan(d);
            spannableString.setSpan(span, spannableString.length() - 1, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            holder.title.setText(spannableString);
        }
        else {
            holder.title.setText(list.get(position).activityname);
        }
        return convertView;
    }
    private class ViewHolder{
        TextView title;
        TextView time;
        TextView address;
        ImageView img;
    }
}
