/*
 * Shows the user's messages as rows of text and creation time, each with a delete control.
 * Confirming the delete dialog calls delete with the row's bind-time position. delete posts the
 * request through App.queue, and on a status-2 response the captured message is removed from list
 * and the rows refresh. setData replaces the list and refreshes.
 */
package com.veltetro.zishubroadcast.business.mine.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.entity.Base;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageAdapter extends BaseAdapter{
    Context context;
    List<Data.MyMessage> list;
    public MessageAdapter(List<Data.MyMessage> list , Context context){
        this.list = list;
        this.context = context;
    }
    public void setData(List<Data.MyMessage> list){
        this.list = list;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the boxed position, not the message, so callers of getItem get an Integer.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    @SuppressWarnings("all")
    public View getView(final int p, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if(view == null){
            holder = new ViewHolder();
            view = View.inflate(context , R.layout.item_my_message , null);
            holder.content = (TextView) view.findViewById(R.id.item_my_message_content);
            holder.time = (TextView) view.findViewById(R.id.item_my_message_time);
            holder.delete = (TextView) view.findViewById(R.id.item_my_message_delete);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }
        holder.content.setText(list.get(p).msg);
        holder.time.setText(list.get(p).createtime);
        // The dialog is not cancelable, so only its buttons close it, and only the positive one
        // reaches delete with the captured p.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MaterialDialog.Builder(context)
                        .widgetColorRes(R.color.purple)
                        .positiveColorRes(R.color.purple)
                        .negativeColorRes(R.color.purple)
                        .titleColorRes(R.color.purple)
                        .title("提示")
                        .content("确认删除消息？")
                        .positiveText("确定")
                        .negativeText("取消")
                        .cancelable(false)
                        .callback(new MaterialDialog.ButtonCallback(){
                            @Override
                            public void onPositive(MaterialDialog materialDialog) {
                                super.onPositive(materialDialog);
                                delete(p);
                            }
                        })
                        .show();
            }
        });
        return view;
    }

    private class ViewHolder{
        TextView content;
        TextView time;
        TextView delete;
    }

    /**
     * Sends the current user's id as uid and this row's single msgid as msgids.
     */
    private void delete(final int position){
        // The row itself is removed later, wherever other removals have moved it by then.
        final Data.MyMessage item = list.get(position);
        Map<String,String> map = new HashMap<>();
        map.put("uid",App.getCurrentUser().id+"");
        map.put("msgids",list.get(position).msgid+"");
        RequestHelper<Base> delet = new RequestHelper<>(Conf.deleteMessage, map, Base.class, new Response.Listener<Base>() {
            @Override
            public void onResponse(Base response) {
                // Status 2 toasts success and removes the captured message by reference; any other
                // status leaves the row and shows nothing from this code.
                if(response.status == 2){
                    AlertHelper.showToast("删除成功");
                    list.remove(item);
                    notifyDataSetChanged();
                }
            }
        }, null);
        // The request is only queued here, so the message stays listed until onResponse runs.
        App.queue.add(delet);
    }
}
