/*
 * Backs a list of articles. Each row shows title, time, opinion count and an optional image, and
 * on the owner's list it also has a "more" toggle that slides open a panel of actions chosen by
 * the article's verifystatus. checkPosition and checkPositionPre record which row is open and
 * which one just closed, and every toggle redraws the whole list so that getView can play the open
 * and close animations. Publish, unpublish, take down and delete go through editArticle. It
 * confirms in a dialog, posts the action code to the server and, on status 2, updates or removes
 * the article locally and closes every panel. Edit opens EditingActivity for a result instead.
 */
package com.veltetro.zishubroadcast.business.mine.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.bumptech.glide.Glide;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.common.EditingActivity;
import com.veltetro.zishubroadcast.entity.Base;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.util.GlideRoundTransform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticleAdapter extends BaseAdapter {

    /**
     * Held by reference, so deleting an article removes it from the same list object the caller
     * passed in or set.
     */
    List<Data.Article> list;
    /**
     * When false, every row hides the layout holding the more toggle, so no panel can be opened.
     */
    boolean isMine;
    /**
     * Position of the row whose action panel is open, or -1 when no panel is open.
     */
    int checkPosition = -1;
    /**
     * Position of the row whose panel was just closed or replaced, so its next draw plays the
     * close animation; -1 when there is none.
     */
    int checkPositionPre = -1;
    /**
     * An Activity rather than a plain Context, because editing starts EditingActivity for a result
     * and one dialog choice finishes this screen.
     */
    Activity context;

    public ArticleAdapter(List<Data.Article> list, Activity context, boolean isMine) {
        this.list = list;
        this.isMine = isMine;
        this.context = context;
    }


    /**
     * Swaps in a new list and redraws. The open-panel positions are kept, so they now point into
     * the new list.
     */
    public void setData(List<Data.Article> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * The row position serves as the id, so ids shift when a row is removed.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflates and looks up views only for a new row. A recycled row reuses the holder stored
        // in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_my_article, null);
            holder.img = (ImageView) convertView.findViewById(R.id.item_my_article_img);//大图
            holder.title = (TextView) convertView.findViewById(R.id.item_my_article_title);//标题
            holder.time = (TextView) convertView.findViewById(R.id.item_my_article_time);//时间
            holder.point = (TextView) convertView.findViewById(R.id.item_my_article_point);//观点个数
            holder.more = (TextView) convertView.findViewById(R.id.item_my_article_more);
            holder.moreLayout = (FrameLayout) convertView.findViewById(R.id.item_my_article_more_layout);
            holder.editLayput = (LinearLayout) convertView.findViewById(R.id.edit_layout);
            holder.edit = (TextView) convertView.findViewById(R.id.edit);
            holder.publish = (TextView) convertView.findViewById(R.id.publish);
            holder.cancel = (TextView) convertView.findViewById(R.id.cancel);
            holder.down = (TextView) convertView.findViewById(R.id.down);
            holder.delete = (TextView) convertView.findViewById(R.id.delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        holder.title.setText(list.get(position).title);
        holder.time.setText(list.get(position).createtime);
        holder.point.setText(list.get(position).pointcount + "");
        // The image shows only when imgurl starts with "http". Null, empty or any other value
        // hides the image view.
        if (list.get(position).imgurl == null || "".equals(list.get(position).imgurl) || !list.get(position).imgurl.startsWith("http")) {
            holder.img.setVisibility(View.GONE);
        } else {
            holder.img.setVisibility(View.VISIBLE);
            Glide.with(context).load(list.get(position).imgurl)
                    .transform(new GlideRoundTransform(context))
                    .crossFade()
                    .error(R.drawable.shape_default_round)
                    .placeholder(R.drawable.shape_default_round)
                    .into(holder.img);
        }

        // It is hidden but never reshown. isMine is fixed for the adapter, so a recycled row never
        // needs it back.
        if (!isMine) {
            holder.moreLayout.setVisibility(View.GONE);
        }


        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a closed row opens it and marks the previously open row to close. For
                // example, with row 2 open, tapping row 5 gives pre = 2 and check = 5, and tapping
                // row 5 again gives pre = 5 and check = -1.
                if (position != checkPosition) {
                    checkPositionPre = checkPosition;
                    checkPosition = position;
                } else {
                    checkPositionPre = checkPosition;
                    checkPosition = -1;
                }
                notifyDataSetChanged();
            }
        });

        // pre always takes the old check value, so the two never name the same row, and a row
        // plays at most one of the two animations per draw.
        if (position == checkPositionPre) {
            holder.editLayput.startAnimation(AnimationUtils.loadAnimation(context, R.anim.top_out));
        }
        // Every panel is hidden first, because a recycled row view may still show the panel it had
        // at another position.
        holder.editLayput.setVisibility(View.GONE);

        if (position == checkPosition) {
            holder.editLayput.startAnimation(AnimationUtils.loadAnimation(context, R.anim.top_in));
            holder.editLayput.setVisibility(View.VISIBLE);

        }

        // All five action buttons are reset before the status picks which to show, for the same
        // recycling reason.
        holder.edit.setVisibility(View.GONE);
        holder.down.setVisibility(View.GONE);
        holder.delete.setVisibility(View.GONE);
        holder.publish.setVisibility(View.GONE);
        holder.cancel.setVisibility(View.GONE);

        // Status codes not listed here leave all five buttons hidden, which gives an empty panel.
        switch (list.get(position).verifystatus) {
            case -3://仅有删除
                holder.delete.setVisibility(View.VISIBLE);
                break;
            case -1://已下架
                //下架  和删除
                holder.down.setVisibility(View.VISIBLE);
                holder.delete.setVisibility(View.VISIBLE);
                break;
            case 0://草稿箱
                //发布,编辑  和删除
                holder.publish.setVisibility(View.VISIBLE);
                holder.edit.setVisibility(View.VISIBLE);
                holder.delete.setVisibility(View.VISIBLE);
                break;
            case 1://已经发布
                //取消发布
                holder.cancel.setVisibility(View.VISIBLE);
                break;
            case 2://下架  和删除
                holder.down.setVisibility(View.VISIBLE);
                holder.delete.setVisibility(View.VISIBLE);
                break;
        }

        // Each action button maps to an action code for editArticle: publish 1, cancel 2, delete
        // -2, take down -1.
        holder.publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editArticle(position, 1);
            }
        });

        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the editor with the article id as "fid" and type 1. CLEAR_TOP reuses an
                // existing EditingActivity in the task rather than stacking a new one.
                final Intent intent = new Intent(context, EditingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("fid", list.get(position).id);
                intent.putExtra("type", 1);
                // While App.isEditing is set, the user must choose first. Confirm discards and
                // opens the editor, the neutral choice finishes this screen, and cancel does
                // nothing.
                if (App.isEditing) {
                    new MaterialDialog.Builder(context)
                            .widgetColorRes(R.color.purple)
                            .positiveColorRes(R.color.purple)
                            .negativeColorRes(R.color.purple)
                            .titleColorRes(R.color.purple)
                            .neutralColorRes(R.color.purple)
                            .title("提示")
                            .content("是否放弃之前的编辑的内容？")
                            .positiveText("确定")
                            .negativeText("取消")
                            .neutralText("返回继续编辑")
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    super.onPositive(dialog);
                                    context.startActivityForResult(intent, 1001);
                                }

                                @Override
                                public void onNeutral(MaterialDialog dialog) {
                                    super.onNegative(dialog);
                                    context.finish();
                                }
                            })
                            .show();
                } else {
                    // Started with request code 1001, so this activity's onActivityResult gets the
                    // editor's result.
                    context.startActivityForResult(intent, 1001);
                }


            }
        });

        holder.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editArticle(position, 2);
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editArticle(position, -2);
            }
        });
        holder.down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editArticle(position, -1);
            }
        });
        return convertView;
    }

    /**
     * type is the action code sent to the server. It also picks the prompt text and, on success,
     * the local change.
     */
    private void editArticle(final int position, final int type) {
        String content = "";
        if (type == -2) {
            content = "确认删除？";
        } else if (type == 1) {// 发布
            content = "确认发布？";
        } else if (type == 2) {//切草稿箱
            content = "确认取消发布";
        } else if (type == -1) {
            content = "确认下架？";
        }

        new MaterialDialog.Builder(context)
                .widgetColorRes(R.color.purple)
                .positiveColorRes(R.color.purple)
                .negativeColorRes(R.color.purple)
                .titleColorRes(R.color.purple)
                .title("提示")
                .content(content)
                .positiveText("确定")
                .negativeText("取消")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        Map<String, String> params = new HashMap<>();
                        // uid is the signed-in user. The buttons are only reachable on the owner's
                        // list, where getCurrentUser is expected to be set.
                        params.put("uid", "" + App.getCurrentUser().id);
                        // The article is looked up by position when the user confirms, not when
                        // the row was drawn; the reply changes that article wherever it is by then.
                        final Data.Article article = list.get(position);
                        params.put("fid", "" + article.id);
                        params.put("action", "" + type);
                        RequestHelper<Base> articleEdit = new RequestHelper<Base>(Conf.editArticleState, params, Base.class, new Response.Listener<Base>() {
                            @Override
                            public void onResponse(Base response) {
                                if (response.status == 2) {
                                    AlertHelper.showToast("操作成功");
                                    switch (type) {
                                        case -2:
                                            // Removed by object rather than index, so the right
                                            // article goes even if the list shifted while the
                                            // request ran.
                                            list.remove(article);
                                            break;
                                        case 1:
                                            // The local status is set to the state each action
                                            // leads to: publish goes to 1, unpublish goes back to
                                            // draft 0, and take down goes to -1. The row then
                                            // redraws with that status's buttons.
                                            article.verifystatus = 1;
                                            break;
                                        case 2:
                                            article.verifystatus = 0;
                                            break;
                                        case -1:
                                            article.verifystatus = -1;
                                            break;
                                    }
                                    // Both positions are reset so that every panel closes on this
                                    // redraw without playing either animation.
                                    checkPosition = -1;
                                    checkPositionPre = -1;
                                    notifyDataSetChanged();
                                } else {
                                    // On a failed status only the server's message is shown, and
                                    // the article and panels stay as they were.
                                    AlertHelper.showToast(response.message);
                                }
                            }
                        }, null);
                        App.queue.add(articleEdit);
                    }
                })
                .show();
    }


    /**
     * Cached in each row's tag so getView can refill a recycled row without repeating the
     * findViewById lookups.
     */
    private class ViewHolder {
        ImageView img;
        TextView title;
        TextView time;
        TextView point;
        TextView more;
        FrameLayout moreLayout;
        LinearLayout editLayput;
        TextView edit;
        TextView publish;
        TextView cancel;
        TextView down;
        TextView delete;
    }

}
