/*
 * Adapts the caller's list of saved "username:cookie" strings to a drop-down, showing only each
 * name and turning row taps into messages for the owner's Handler. getView inflates the row layout
 * only when no recycled view is passed in, keeps the three child views in a ViewHolder set as the
 * view's tag, and rebinds the text and both listeners on every call. Positions go out through send
 * as Bundle ints, so the owner resolves them against the same list that this adapter reads.
 */
package com.valnorix.androidsdk.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valnorix.androidsdk.util.ResourceUtil;

import java.util.ArrayList;

/**
 * The saved accounts ("username:cookie") in LoginAgainActivity's drop-down. Tapping a row sends the
 * handler what=1 with "selIndex"; tapping its delete image sends what=2 with "delIndex".
 */
public class OptionsAdapter extends BaseAdapter {

	private final Context context;
	private final Handler handler;
	/**
	 * The caller's own list, kept by reference: getCount and getView read it live, so the owner's
	 * edits show on the next redraw.
	 */
	private final ArrayList<String> datas;

	public OptionsAdapter(Context context, Handler handler, ArrayList<String> datas) {
		this.context = context;
		this.handler = handler;
		this.datas = datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so after a deletion the same account gets a new id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflating with attachToRoot false lets the ListView add the row itself; the layout and
		// ids are looked up by name on each inflation.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					ResourceUtil.getResourcesIdByName(context, "layout", "option_item"), parent, false);
			holder = new ViewHolder();
			holder.item_relativelayout = convertView.findViewById(ResourceUtil
					.getResourcesIdByName(context, "id", "item_relativelayout"));
			holder.textView = convertView.findViewById(ResourceUtil
					.getResourcesIdByName(context, "id", "item_textview"));
			holder.imageView = convertView.findViewById(ResourceUtil
					.getResourcesIdByName(context, "id", "item_delimage"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Only the text before the first colon shows: "alice01:abc" shows "alice01", and an entry
		// with no colon shows in full.
		holder.textView.setText(datas.get(position).split(":")[0]);
		// Listeners are replaced on every bind, because a recycled row would otherwise still
		// report the position it was first built for.
		holder.item_relativelayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(1, "selIndex", position);
			}
		});
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(2, "delIndex", position);
			}
		});
		return convertView;
	}

	private void send(int what, String key, int position) {
		// obtainMessage takes a pooled Message already bound to this handler; the position rides
		// in its Bundle and is read on the handler's thread.
		Message message = handler.obtainMessage(what);
		Bundle data = new Bundle();
		data.putInt(key, position);
		message.setData(data);
		handler.sendMessage(message);
	}
}
