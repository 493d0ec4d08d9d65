/*
 * Binds each Chooser_dialog.Choose to a row of the chooser_item layout, putting the item's
 * drawable in the flag image and its name in the name text; a row handed back by the list is
 * reused instead of inflated again.
 */
package com.torvanor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

// The rows of Chooser_dialog: the choice's icon and name
public class ChooserListArrayAdapter extends ArrayAdapter<Chooser_dialog.Choose> {

	public ChooserListArrayAdapter(Context context, List<Chooser_dialog.Choose> chooserList) {
		super(context, R.layout.chooser_item, chooserList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// attachToRoot is false because the ListView adds the row itself.
			row = LayoutInflater.from(getContext()).inflate(R.layout.chooser_item, parent, false);
		}
		Chooser_dialog.Choose choose = getItem(position);
		((ImageView) row.findViewById(R.id.flag)).setImageDrawable(choose.getFlag());
		((TextView) row.findViewById(R.id.name)).setText(choose.getName());
		return row;
	}
}
