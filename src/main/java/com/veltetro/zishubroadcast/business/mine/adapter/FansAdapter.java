/*
 * Binds a list of users to rows showing a circular avatar, name, gender, signature, verification
 * badge and a follow button whose image reflects isfans. Tapping the button on a followed user
 * (isfans 1) first asks for confirmation; any other isfans value goes straight to doCare. doCare
 * posts the toggle through App.queue. On a status-2 response it sets isfans on the entry and
 * refreshes, so the next getView redraws the button. setData swaps the whole list and refreshes.
 */
package com.veltetro.zishubroadcast.business.mine.adapter;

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

public class FansAdapter extends BaseAdapter{
    Context context;
    List<Data.Fans> fansList;
    public FansAdapter(List<Data.Fans> fansList , Context context){
        this.fansList = fansList;
        this.context = context;
    }
    @Override
    public int getCount() {
        return fansList.size();
    }

    public void setData(List<Data.Fans> fansList){
        this.fansList = fansList;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int i) {
        return fansList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position.
        return i;
    }

    @Override
    @SuppressWarnings("all")
    public View getView(final int p, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if(view == null){
            view = View.inflate(context , R.layout.item_fans , null);
            holder = new ViewHolder();
            holder.img = (ImageView) view.findViewById(R.id.item_fans_img);
            holder.level = (ImageView) view.findViewById(R.id.item_fans_level);
            holder.name = (TextView) view.findViewById(R.id.item_fans_name);
            holder.gender = (TextView) view.findViewById(R.id.item_fans_gender);
            holder.signature = (TextView) view.findViewById(R.id.item_fans_signature);
            holder.doCare = (TextView) view.findViewById(R.id.item_fans_care);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }
        // Starts empty so that a null userimg still gives Glide a value to load, with user_logo as
        // placeholder and error image.
        String imgPath = "";
        if(fansList.get(p).userimg!=null){
            // replace swaps every occurrence, e.g. ".../50/a.jpg" becomes ".../180/a.jpg".
            imgPath =  fansList.get(p).userimg.replace("/50/" , "/180/");
        }
        Glide.with(context).load(imgPath)
                .error(R.mipmap.user_logo)
                .placeholder(R.mipmap.user_logo)
                .crossFade()
                .transform(new CircleTransform(context)).into(holder.img);
        holder.name.setText(fansList.get(p).username);
        // A gender of 0 shows 男; any other value shows 女.
        holder.gender.setText(fansList.get(p).gender==0?"男":"女");
        // Only a null signature gets the fixed placeholder sentence; an empty string is shown as
        // is, leaving just the "签名：" prefix.
        holder.signature.setText("签名："+(fansList.get(p).signature==null?"这家伙很懒，什么都没留下":fansList.get(p).signature));
        // authtype 1 to 3 picks v1s to v3s, and any other value picks v0s; the final else also
        // replaces a badge left over from a recycled row.
        if(fansList.get(p).authtype == 1){
            holder.level.setImageResource(R.mipmap.v1s);
        }
        else if(fansList.get(p).authtype == 2){
            holder.level.setImageResource(R.mipmap.v2s);
        }
        else if(fansList.get(p).authtype == 3){
            holder.level.setImageResource(R.mipmap.v3s);
        }else{
            holder.level.setImageResource(R.mipmap.v0s);
        }
        // isfans 1 (already followed) shows undo_care_s; any other value shows care_s.
        if(fansList.get(p).isfans == 1){
            holder.doCare.setBackgroundResource(R.mipmap.undo_care_s);
        }else {
            holder.doCare.setBackgroundResource(R.mipmap.care_s);
        }
        holder.doCare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isfans is read at click time, not at bind time, so a toggle that has finished
                // since the row was drawn picks the right path.
                if(fansList.get(p).isfans == 1){
                    new MaterialDialog.Builder(context)
                            .widgetColorRes(R.color.purple)
                            .positiveColorRes(R.color.purple)
                            .negativeColorRes(R.color.purple)
                            .titleColorRes(R.color.purple)
                            .title("提示")
                            .content("确认取消关注吗")
                            .positiveText("确定")
                            .negativeText("取消")
                            .cancelable(false)
                            .callback(new MaterialDialog.ButtonCallback(){
                                @Override
                                public void onPositive(MaterialDialog materialDialog) {
                                    super.onPositive(materialDialog);
                                    doCare(p);
                                }
                            })
                            .show();
                }else{
                    doCare(p);
                }
            }
        });
        return view;
    }

    private class ViewHolder{
        ImageView img;
        ImageView level;
        TextView name;
        TextView gender;
        TextView signature;
        TextView doCare;
    }

    /**
     * uid is the current user; targetuid is the entry's uid, or its id when uid is 0.
     */
    private void doCare(final int position){
        Map<String,String> params = new HashMap<>();
        params.put("uid",""+App.getCurrentUser().id);
        if(fansList.get(position).uid == 0){
            params.put("targetuid",""+fansList.get(position).id);
        }else{
            params.put("targetuid",""+fansList.get(position).uid);
        }
        // This snapshot of isfans decides both the action sent (1 sends "0", anything else sends
        // "1") and the value written back in onResponse.
        final int action = fansList.get(position).isfans;
        if(action == 1){
            params.put("action","0");
        }else{
            params.put("action","1");
        }
        RequestHelper<Base> careRequestHelper = new RequestHelper<>(Conf.doCare, params, Base.class, new Response.Listener<Base>() {
            @Override
            public void onResponse(Base response) {
                // Only status 2 changes state: the entry is looked up again by position when the
                // response arrives, and isfans is set from the snapshot, not toggled, e.g. action
                // 1 writes 0. Other statuses toast response.message.
                if(response.status == 2){
                    if(action == 1){
                        fansList.get(position).isfans = 0;
                        AlertHelper.showToast("已取消关注");
                    }else {
                        fansList.get(position).isfans = 1;
                        AlertHelper.showToast("关注成功");
                    }
                    notifyDataSetChanged();
                }else{
                    AlertHelper.showToast(response.message);
                }
            }
        }, null);
        // The request is only queued here, so the button keeps its old image until onResponse
        // refreshes it.
        App.queue.add(careRequestHelper);
    }
}
