/*
 * Binds a list of Data.MyPoint entries to item_my_point rows, each showing text, like count, time,
 * an optional thumbnail and a link to the related article. Each row lets the user toggle a like,
 * open the article, delete the entry when type is 1, or select it while check mode is on. getView
 * rebinds a row's listeners to its current position on every bind. zanComment and deletePoint send
 * a Volley request through App.queue and, on status 2, change the shared list or item and call
 * notifyDataSetChanged so the rows are redrawn. Selected rows are kept as positions in checkList,
 * which callers read or replace with getCheckList and setCheckList.
 */
package com.veltetro.zishubroadcast.business.mine.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.bumptech.glide.Glide;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.broadcast.ActivitiesDetailActivity;
import com.veltetro.zishubroadcast.business.broadcast.InfoDetailActivity;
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

public class PointAdapter extends BaseAdapter {

    Context context;
    List<Data.MyPoint> list;
    /**
     * Mode passed by the caller: only the value 1 makes getView show the delete button.
     */
    int type;

    /**
     * When true, getView shows every row's checkbox and hides its delete button.
     */
    boolean isShowCheck;
    /**
     * Row positions, not item ids, of the checked boxes, filled and emptied by the checkbox
     * listener in getView; they point into list, so they match rows only for the list order they
     * were recorded against.
     */
    List<Integer> checkList = new ArrayList<>();

    public PointAdapter(int type, List<Data.MyPoint> list, Context context) {
        this.type = type;
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * Takes the caller's list as the selection itself; later checkbox toggles add to and remove
     * from that same list object.
     */
    public void setCheckList(List<Integer> checkList) {
        this.checkList = checkList;
        notifyDataSetChanged();
    }

    public List<Integer> getCheckList() {
        return checkList;
    }

    /**
     * Toggles check mode and redraws, so visible rows swap between checkbox and delete button.
     */
    public void showCheck(boolean isShowCheck) {
        this.isShowCheck = isShowCheck;
        notifyDataSetChanged();
    }

    /**
     * Swaps the list reference only; checkList keeps its old positions, which now index into the
     * new list.
     */
    public void setData(List<Data.MyPoint> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes whenever rows before it are
        // removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row is inflated only when there is no recycled view; its child views are looked
        // up once and cached in the tag.
        if (convertView==null){
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_my_point, null);
            holder.content = (TextView) convertView.findViewById(R.id.item_my_point_content);
            holder.delete = (TextView) convertView.findViewById(R.id.item_my_point_delete);
            holder.zanIcon = (ImageView) convertView.findViewById(R.id.item_my_point_zan_icon);
            holder.zanCount = (TextView) convertView.findViewById(R.id.item_my_point_zan_count);
            holder.time = (TextView) convertView.findViewById(R.id.item_my_point_time);
            holder.title = (TextView) convertView.findViewById(R.id.item_my_point_news_title);
            holder.check = (CheckBox) convertView.findViewById(R.id.item_my_point_check);
            holder.img = (ImageView) convertView.findViewById(R.id.item_my_point_news_img);
            holder.articleLayout = (LinearLayout) convertView.findViewById(R.id.item_my_point_article_layout);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        Data.MyPoint mp = list.get(position);
        holder.content.setText(mp.cinfo);
        // Concatenating with "" turns the count into a String for setText.
        holder.zanCount.setText(""+mp.upcount);
        holder.time.setText(mp.publishtime);
        holder.title.setText(mp.title);


        // A null or empty imgurl hides the thumbnail; because rows are recycled, both branches
        // must set visibility or an earlier item's image state would carry over.
        if (mp.imgurl!=null && !"".equals(mp.imgurl)){
            holder.img.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(list.get(position).imgurl)
                    .transform(new GlideRoundTransform(context))
                    .crossFade()
                    .error(R.mipmap.default_img)
                    .placeholder(R.mipmap.default_img)
                    .into(holder.img);
        }else {
            holder.img.setVisibility(View.GONE);
        }

        // action 1 marks an entry the current user has liked, which zanComment also uses to decide
        // the request direction.
        if (mp.action == 1) {
            holder.zanIcon.setImageResource(R.mipmap.zan_p_s);
        } else {
            holder.zanIcon.setImageResource(R.mipmap.zan_n_s);
        }

        // Rebuilt on every bind so the click uses this row's current position, not the one the
        // recycled view last held.
        holder.zanIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zanComment(position);
            }
        });

        if (type != 1) {
            holder.delete.setVisibility(View.GONE);
        } else {
            holder.delete.setVisibility(View.VISIBLE);
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A confirmation dialog that cannot be dismissed by tapping outside;
                    // deletePoint runs only from the positive button.
                    new MaterialDialog.Builder(context)
                            .widgetColorRes(R.color.purple)
                            .positiveColorRes(R.color.purple)
                            .negativeColorRes(R.color.purple)
                            .titleColorRes(R.color.purple)
                            .title("提示")
                            .content("确认删除这条评论？")
                            .positiveText("确定")
                            .negativeText("取消")
                            .cancelable(false)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    super.onPositive(dialog);

                                    deletePoint(position);
                                }
                            })
                            .show();
                }
            });
        }

        // Detach the recycled row's listener so restoring the checked state does not touch checkList
        holder.check.setOnCheckedChangeListener(null);
        // Check mode overrides the delete button even when type is 1.
        if (isShowCheck) {
            holder.check.setVisibility(View.VISIBLE);
            holder.delete.setVisibility(View.GONE);
            if (checkList.contains(position)) {
                holder.check.setChecked(true);
            } else {
                holder.check.setChecked(false);
            }
        } else {
            holder.check.setVisibility(View.GONE);
            // Restores the delete button for type 1 when leaving check mode, since a recycled row
            // may still have it hidden.
            holder.delete.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        }


        holder.articleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // Entries of type 12 open ActivitiesDetailActivity with the article id under
                // "aid"; all others open InfoDetailActivity with it under "fid".
                if (list.get(position).type == 12) {
                    intent = new Intent(context, ActivitiesDetailActivity.class);
                    intent.putExtra("aid", list.get(position).articleid);
                } else {
                    intent = new Intent(context, InfoDetailActivity.class);
                    intent.putExtra("fid", list.get(position).articleid);
                }
                context.startActivity(intent);
            }
        });

        // Attached only after the checked state is set above, so restoring the state never adds to
        // or removes from checkList.
        holder.check.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkList.add(position);
                } else if (checkList.size() > 0) {
                    // indexOf boxes position and finds the stored value, and remove(int) then drops
                    // that slot. Calling remove(position) directly would remove by index, not by
                    // value.
                    checkList.remove(checkList.indexOf(position));
                }

            }
        });

        return convertView;
    }

    /**
     * Sends the user id and the entry's id as "pointids", and removes the entry from the list only
     * if the server answers with status 2.
     */
    private void deletePoint(final int position) {
        // The row itself is removed later, wherever other removals have moved it by then.
        final Data.MyPoint point = list.get(position);
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + App.getCurrentUser().id);
        params.put("pointids", "" + list.get(position).id);

        RequestHelper<Base> deletePoint = new RequestHelper<>(Conf.deletePoint, params, Base.class,
                new Response.Listener<Base>() {
                    @Override
                    public void onResponse(Base response) {
                        if (response.status == 2) {
                            // remove(Object) looks the captured item up by equality, so an index
                            // shifted by an earlier deletion cannot remove a different row.
                            list.remove(point);
                            notifyDataSetChanged();
                        } else {
                            // Any other status shows the server's message; a transport failure
                            // reports nothing, because no error listener is passed.
                            AlertHelper.showToast(response.message);
                        }
                    }
                }, null);

        App.queue.add(deletePoint);
    }

    /**
     * Sends the opposite of the entry's current like state and, on status 2, flips it locally. For
     * example, action 1 with upcount 5 sends action "0", and success leaves action 0 and upcount
     * 4. Non-2 replies and failures leave the item unchanged and show nothing.
     */
    private void zanComment(final int position) {
        final Data.MyPoint point = list.get(position);
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + App.getCurrentUser().id);
        params.put("pointid", "" + list.get(position).id);
        // The state is captured at click time, so the response applies the change that was
        // requested even if the item is redrawn meanwhile.
        final boolean zaned = list.get(position).action == 1 ? true : false;
        params.put("action", zaned ? "0" : "1");

        RequestHelper<Base> zan = new RequestHelper<>(Conf.zanComment, params, Base.class,
                new Response.Listener<Base>() {
                    @Override
                    public void onResponse(Base response) {
                        if (response.status == 2) {
                            if (zaned) {
                                point.action = 0;
                                point.upcount--;
                            } else {
                                point.action = 1;
                                point.upcount++;
                            }
                            notifyDataSetChanged();
                        }
                    }
                }, null);

        App.queue.add(zan);
    }





    /**
     * Caches the row's child views so getView looks them up only when it inflates a new row.
     */
    private class ViewHolder {
        TextView content, delete, zanCount, time, title;
        ImageView zanIcon, img;
        CheckBox check;
        LinearLayout articleLayout;
    }
}
