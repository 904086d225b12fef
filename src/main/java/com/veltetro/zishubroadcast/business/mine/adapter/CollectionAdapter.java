/*
 * Binds a user's collected items to list rows, each showing an optional rounded image, a title, a
 * source-and-time line and a point count, plus either a delete icon or a checkbox. setIsShowCheck
 * switches every row between those two modes. In check mode, toggling a checkbox adds or removes
 * that row's position in checkList, which setCheckList and getCheckList share with the caller by
 * reference. Confirming the delete dialog sends an uncollect request through App.queue, and only a
 * response status of 2 removes the item from list and refreshes the rows.
 */
package com.veltetro.zishubroadcast.business.mine.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.veltetro.zishubroadcast.util.GlideRoundTransform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionAdapter extends BaseAdapter{
    Context context;
    List<Data.MyCollection> list;
    /**
     * Holds the positions of checked rows as boxed Integers, not the items themselves; getView
     * reads it to restore each checkbox, and the checkbox listener changes it in place.
     */
    List<Integer> checkList = new ArrayList<>();
    public CollectionAdapter(List<Data.MyCollection> list , Context context){
        this.list = list;
        this.context = context;
    }
    public void setData(List<Data.MyCollection> list){
        this.list = list;
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list object itself, so later checkbox toggles land in that same list; the
     * refresh redraws every row's checkbox from it.
     */
    public void setCheckList(List<Integer> checkList){
        this.checkList = checkList;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy, so the caller sees later toggles, and its own edits
     * affect the next getView.
     */
    public List<Integer> getCheckList(){
        return checkList;
    }

    /**
     * When true, rows show the checkbox and hide the delete icon; when false, the reverse. It
     * starts false.
     */
    boolean isShowCheck;
    public void setIsShowCheck(boolean isShowCheck){
        this.isShowCheck = isShowCheck;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it shifts when an earlier row is removed.
        return i;
    }

    @Override
    @SuppressWarnings("all")
    public View getView(final int p, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if(view == null){
            holder = new ViewHolder();
            view = View.inflate(context , R.layout.item_collection , null);
            holder.img = (ImageView) view.findViewById(R.id.item_collection_img);
            holder.title = (TextView) view.findViewById(R.id.item_collection_title);
            holder.time = (TextView) view.findViewById(R.id.item_collection_time);
            holder.point = (TextView) view.findViewById(R.id.item_collection_point);
            holder.delete = (ImageView) view.findViewById(R.id.item_collection_delete);
            holder.checkBox = (CheckBox) view.findViewById(R.id.item_collection_check);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }
        holder.title.setText(list.get(p).title);
        // E.g. a pointcount of 12 shows as "观点：12".
        holder.point.setText("观点："+list.get(p).pointcount);
        // A null or empty imgurl hides the image; otherwise Glide loads it rounded, with
        // default_img as placeholder and error image.
        if(list.get(p).imgurl != null && !"".equals(list.get(p).imgurl)){
            holder.img.setVisibility(View.VISIBLE);
            Glide.with(context).load(list.get(p).imgurl).transform(new GlideRoundTransform(context))
                    .crossFade()
                    .error(R.mipmap.default_img)
                    .placeholder(R.mipmap.default_img)
                    .into(holder.img);
        }else{
            holder.img.setVisibility(View.GONE);
        }
        // E.g. fromsource "A" and createtimestr "B" give "A|B".
        holder.time.setText(list.get(p).fromsource+"|"+list.get(p).createtimestr);
        // The dialog is not cancelable, so only its two buttons close it, and only the positive
        // one reaches doUncollection with the bind-time p.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MaterialDialog.Builder(context)
                        .widgetColorRes(R.color.purple)
                        .positiveColorRes(R.color.purple)
                        .negativeColorRes(R.color.purple)
                        .titleColorRes(R.color.purple)
                        .title("提示")
                        .content("确认取消收藏吗")
                        .positiveText("确定")
                        .negativeText("取消")
                        .cancelable(false)
                        .callback(new MaterialDialog.ButtonCallback(){
                            @Override
                            public void onPositive(MaterialDialog materialDialog) {
                                super.onPositive(materialDialog);
                                doUncollection(p);
                            }
                        })
                        .show();
            }
        });
        // a recycled view still carries the listener of its previous position
        holder.checkBox.setOnCheckedChangeListener(null);
        if(isShowCheck){
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.delete.setVisibility(View.GONE);
            // setChecked runs while no listener is attached, so restoring the saved state does not
            // add to or remove from checkList.
            if(checkList.contains(p)){
                holder.checkBox.setChecked(true);
            }else{
                holder.checkBox.setChecked(false);
            }
        }else{
            holder.checkBox.setVisibility(View.GONE);
            holder.delete.setVisibility(View.VISIBLE);
        }
        // Attached after the state is restored, so only changes made after binding reach it.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    checkList.add(p);
                }else if(checkList.size()!=0){
                    // indexOf returns an int, so this calls remove by index and deletes the first
                    // entry equal to p; with p = 3 and checkList [5, 3], it finds index 1 and
                    // leaves [5].
                    checkList.remove(checkList.indexOf(p));
                }
            }
        });
        return view;
    }

    private class ViewHolder{
        ImageView img;
        TextView title;
        TextView time;
        TextView point;
        ImageView delete;
        CheckBox checkBox;
    }

    /**
     * Sends action "0" for the item's ftid with the current user's id as uid; the error listener
     * argument is null.
     */
    private void doUncollection(final int position){
        // The row itself is removed later, wherever other removals have moved it by then.
        final Data.MyCollection item = list.get(position);
        Map<String,String> params = new HashMap<>();
        params.put("fid",""+list.get(position).ftid);
        params.put("uid",""+App.getCurrentUser().id);
        params.put("action","0");
        RequestHelper<Base> requestHelper = new RequestHelper<>(Conf.collection, params, Base.class, new Response.Listener<Base>() {
            @Override
            public void onResponse(Base response) {
                // Status 2 is the only case that removes the row, and it removes the captured item
                // by reference; any other status toasts response.message and keeps the row.
                if(response.status == 2){
                    list.remove(item);
                    notifyDataSetChanged();
                }else{
                    AlertHelper.showToast(response.message);
                }
            }
        },null);
        // The request is only queued here, so the row stays on screen until onResponse runs.
        App.queue.add(requestHelper);
    }
}
