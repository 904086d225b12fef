/*
 * Shows saved search keywords, one per row, each with a delete icon. Rows come from the keyWord
 * list of a History object. Deleting a row removes that entry from the list, saves the whole
 * History as JSON under "his" in the private "history" preferences, and refreshes the rows.
 */
package com.veltetro.zishubroadcast.business.common.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.entity.Data;

public class HistoryAdapter  extends BaseAdapter{
	Data.History history;
	Context context;
	SharedPreferences sharedPreferences;
	public HistoryAdapter(Data.History history, Context context) {
		this.history=history;
		this.context=context;
		// The preferences are opened once here so every delete writes to the same store.
		sharedPreferences=context.getSharedPreferences("history", Context.MODE_PRIVATE);
	}

	@Override
	public int getCount() {
		// The row count follows keyWord, so a deletion shrinks the list on the next refresh.
		return history.keyWord.size();
	}
	public void setData(Data.History history) {
		this.history=history;
		notifyDataSetChanged();
	
	}

	@Override
	public Object getItem(int position) {
		return history.keyWord.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if(convertView==null){
			convertView=View.inflate(context, R.layout.item_search_history, null);
			holder=new ViewHolder();
			holder.keyword=(TextView)convertView.findViewById(R.id.item_search_history_content);
			holder.delete=(ImageView)convertView.findViewById(R.id.item_search_history_delete);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		holder.keyword.setText(history.keyWord.get(position));
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Since position is an int, the index overload of remove is used, so the row at
				// that position is dropped, not a matching value.
				history.keyWord.remove(position);
				// commit writes synchronously before the refresh, so the stored history already
				// holds the shortened list when the rows redraw.
				sharedPreferences.edit().putString("his",new Gson().toJson(history)).commit(); 
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
	private class ViewHolder{
		TextView keyword;
		ImageView delete;
	}

}
