/*
 * Binds Data.Subscription entries to item_my_subscription rows showing an avatar, name,
 * description, a level badge chosen from authtype and a button whose image reflects the item's
 * flag. Tapping the button calls subscription with the inverse of flag. subscription posts to
 * Conf.doSubscription or Conf.cancelSubscription through App.queue and, on status 2, stores the
 * new flag in the list item and redraws with notifyDataSetChanged; other statuses show the
 * server's message. The list is held by reference and replaced through setData.
 */
package com.veltetro.zishubroadcast.business.mine.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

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

public class SubscriptionAdapter extends BaseAdapter{

    Context context;
    List<Data.Subscription> list;

    public SubscriptionAdapter(List<Data.Subscription> list, Context context) {
        this.list = list;
        this.context = context;
    }

    public void setData(List<Data.Subscription> list){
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated and its views cached in the tag only when no recycled view is handed
        // in.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_my_subscription, null);
            holder = new ViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.item_my_subscription_img);
            holder.level = (ImageView) convertView.findViewById(R.id.item_my_subscription_level);
            holder.name = (TextView) convertView.findViewById(R.id.item_my_subscription_name);
            holder.des = (TextView) convertView.findViewById(R.id.item_my_subscription_des);
            holder.cancel = (TextView) convertView.findViewById(R.id.item_my_subscription_cancle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String imgPath="";

        // A null userimg leaves imgPath at its initial value instead of calling replace on null.
        if (list.get(position).userimg != null){
            // Rewrites the "/50/" path segment to "/180/", e.g. ".../50/a.jpg" becomes
            // ".../180/a.jpg"; a URL without that segment is used unchanged.
            imgPath  = list.get(position).userimg.replace("/50/","/180/");
        }
        Glide.with(context)
                .load(imgPath)
                .error(R.mipmap.user_logo)
                .placeholder(R.mipmap.user_logo)
                .crossFade()
                .transform(new CircleTransform(context))
                .into(holder.img);

        holder.name.setText(list.get(position).username);
        holder.des.setText(list.get(position).descinfo);

        // authtype 1, 2 and 3 pick the v1s, v2s and v3s badges; any other value, 0 included, falls
        // back to v0.
        if (list.get(position).authtype == 1) {
            holder.level.setImageResource(R.mipmap.v1s);
        } else if (list.get(position).authtype == 2) {
            holder.level.setImageResource(R.mipmap.v2s);
        } else if (list.get(position).authtype == 3) {
            holder.level.setImageResource(R.mipmap.v3s);
        } else {
            holder.level.setImageResource(R.mipmap.v0);
        }

        // flag true shows the undo_care_s image and false the subscription_s image, so the button
        // reflects the current state.
        if (list.get(position).flag){
            holder.cancel.setBackgroundResource(R.mipmap.undo_care_s);
        }else{
            holder.cancel.setBackgroundResource(R.mipmap.subscription_s);
        }

        holder.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing the inverse of flag means a subscribed item sends a cancel request and
                // an unsubscribed one sends a subscribe request.
                subscription(position, !list.get(position).flag);
            }
        });


        return convertView;
    }

    private void subscription(final int position, final boolean sub){
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + App.getCurrentUser().id);
        // An id of 0 makes the request use the item's mediaid field as the media id; otherwise id
        // is sent under the same key.
        if (list.get(position).id==0){
            params.put("mediaid", "" + list.get(position).mediaid);
        }else{
            params.put("mediaid", "" + list.get(position).id);
        }
        // sub chooses the endpoint; both requests carry the same parameters.
        String s = sub?Conf.doSubscription:Conf.cancelSubscription;
        RequestHelper<Base> doSub = new RequestHelper<>(s, params, Base.class,
                new Response.Listener<Base>() {
                    @Override
                    public void onResponse(Base response) {
                        // Status 2 is the only reply that changes the item; the flag is written
                        // back through the position captured at click time.
                        if (response.status == 2) {
                            if (sub){
                                AlertHelper.showToast("订阅成功");
                                list.get(position).flag = true;
                            }else{
                                AlertHelper.showToast("取消订阅");
                                list.get(position).flag = false;
                            }
                            notifyDataSetChanged();
                        }else{
                            AlertHelper.showToast(response.message);
                        }
                    }
                }, null);

        App.queue.add(doSub);
    }


    /**
     * Holds the row's child views so getView finds them without searching the layout on every
     * bind.
     */
    private class ViewHolder {
        ImageView img,level;
        TextView name,des,cancel;
    }
}
