/*
 * Adapter that binds MySubArticle rows to item_sub_article views, reusing each row's view lookups
 * through a ViewHolder stored as the view's tag. setData replaces the list and refreshes the list
 * view. In getView each row sets its image visibility, texts, like icon and level badge from the
 * item, so a recycled view keeps nothing from the row it showed before.
 */
package com.veltetro.zishubroadcast.business.discovery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.entity.Data;

import java.util.List;

public class SubArticleAdapter extends BaseAdapter {

    /**
     * The list is held by reference, so a caller that changes it must call setData or
     * notifyDataSetChanged for the rows to redraw.
     */
    List<Data.MySubArticle> list;
    Context context;

    public SubArticleAdapter(List<Data.MySubArticle> list, Context context) {
        this.list = list;
        this.context = context;
    }

    public void setData(List<Data.MySubArticle> list){
        this.list = list;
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
        // Ids are just row positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Finds the child views only when the row view is first inflated; recycled views get their
        // holder back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_sub_article, null);
            holder.img = (ImageView) convertView.findViewById(R.id.sub_article_img);
            holder.title = (TextView) convertView.findViewById(R.id.sub_article_title);
            holder.from = (TextView) convertView.findViewById(R.id.sub_article_from);
            holder.time = (TextView) convertView.findViewById(R.id.sub_article_time);
            holder.pointCount = (TextView) convertView.findViewById(R.id.sub_article_point_count);
            holder.dingCount = (TextView) convertView.findViewById(R.id.sub_article_ding_count);
            holder.level = (ImageView) convertView.findViewById(R.id.sub_article_level);
            holder.zan = (ImageView) convertView.findViewById(R.id.sub_article_zan);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A null or empty imgurl hides the image; otherwise Glide loads it with default_img as
        // placeholder and error image.
        if (list.get(position).imgurl == null || "".equals(list.get(position).imgurl)) {
            holder.img.setVisibility(View.GONE);
        } else {
            // a recycled row may have had its image hidden
            holder.img.setVisibility(View.VISIBLE);
            Glide.with(context).load(list.get(position).imgurl).crossFade().error(R.mipmap.default_img).placeholder(R.mipmap.default_img).into(holder.img);
        }

        holder.title.setText(list.get(position).title);
        holder.dingCount.setText("" + list.get(position).dingcount);
        // Shows only the first ten characters of publishtime, which must be at least ten
        // characters long or substring throws.
        holder.time.setText(list.get(position).publishtime.substring(0, 10));
        holder.pointCount.setText("" + list.get(position).pointcount);
        holder.from.setText(list.get(position).fromsource);

        // issupport 1 picks the pressed like background, and every other value the unpressed one.
        if (list.get(position).issupport == 1) {
            holder.zan.setBackgroundResource(R.mipmap.zan_p_ss);
        } else {
            holder.zan.setBackgroundResource(R.mipmap.zan_n_ss);
        }

        // authtype 1, 2 and 3 pick badges v1s, v2s and v3s; any other value, 0 included, shows
        // v0s.
        if (list.get(position).authtype == 1) {
            holder.level.setImageResource(R.mipmap.v1s);
        } else if (list.get(position).authtype == 2) {
            holder.level.setImageResource(R.mipmap.v2s);
        } else if (list.get(position).authtype == 3) {
            holder.level.setImageResource(R.mipmap.v3s);
        } else {
            holder.level.setImageResource(R.mipmap.v0s);
        }

        return convertView;
    }

    /**
     * Holds one row's child views, kept in the row view's tag.
     */
    private class ViewHolder {
        ImageView img, level, zan;

        TextView title, from, time, pointCount, dingCount;
    }
}
