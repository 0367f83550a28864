/*
 * Shows a list of themes, each row holding the theme name and a checkbox that mirrors its selected
 * flag, with row views recycled through a holder kept in the view tag.
 */
package com.dormetia.activities.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.support.Theme;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class TemplateListAdapter extends BaseAdapter {
	private List<Theme> items = new ArrayList<Theme>();
	private LayoutInflater inflater;

	public TemplateListAdapter(App app) {
		inflater = app.getLayoutInflater();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Theme getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListRowHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_select_template, null);
			holder = new ListRowHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.check = (CheckBox) convertView.findViewById(R.id.checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ListRowHolder) convertView.getTag();
		}
		holder.set(getItem(position));

		return convertView;
	}

	/**
	 * Keeps the caller's list itself and does not call notifyDataSetChanged, so the caller must
	 * notify before an attached list shows the new themes.
	 */
	public void setItems(List<Theme> items) {
		this.items = items;
	}

	static class ListRowHolder {
		TextView text;
		CheckBox check;

		/**
		 * The checkbox only displays isSelected; nothing here writes a checked change back to the
		 * theme.
		 */
		public void set(Theme t) {
			text.setText(t.getName());
			check.setChecked(t.isSelected());
		}
	}
}
