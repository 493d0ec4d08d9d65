/*
 * Backs a searchable list of Combo entries for the Search_combo screen. Each row shows an entry's
 * name, and a tap hands the chosen entry back to that screen as an activity result and closes it.
 * filter narrows the displayed list in place, working from a copy taken at construction, then asks
 * the list view to redraw.
 */
package com.torvanor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Search_comboListViewAdapter extends BaseAdapter {

    Context mContext;

    LayoutInflater inflater;


    /**
     * The caller's own list object, not a copy. filter clears and refills it, so the caller's list
     * changes too.
     */
    private List<Combo> combo = null;
    /**
     * Snapshot of every entry at construction. filter always rebuilds from here, so narrowing and
     * then widening a search never loses items.
     */
    private ArrayList<Combo> arraylist;
    /**
     * Selects what a tap returns: "nation" or "city". Any other value makes a tap do nothing.
     */
    String mType = null;

    public Search_comboListViewAdapter(Context context, List<Combo> combolist, String type)

    {
        mType = type;
        mContext = context;
        this.combo = combolist;
        inflater = LayoutInflater.from(mContext);
        this.arraylist = new ArrayList<Combo>();
        this.arraylist.addAll(combolist);
    }


    public class ViewHolder {
        TextView country;
    }


    @Override
    public int getCount() {

        return combo.size();

    }


    @Override
    public Combo getItem(int position) {

        return combo.get(position);

    }


    @Override
    public long getItemId(int position) {

        return position;

    }


    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        final ViewHolder holder;

        // A null view means there is no recycled row to reuse. A new row is inflated and its
        // TextView is cached in a holder stored as the view's tag, so recycled rows skip
        // findViewById.
        if (view == null) {

            holder = new ViewHolder();

            view = inflater.inflate(R.layout.search_combo_item, null);

            // Locate the TextView in search_combo_item.xml
            holder.country = (TextView) view.findViewById(R.id.country);

            view.setTag(holder);

        } else {

            holder = (ViewHolder) view.getTag();
        }


        // Set the results into TextViews
        holder.country.setText(combo.get(position).getName());

        // Return the selected item to the calling activity on click
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent data=new Intent();
                // Result code 10 marks a nation and 20 marks a city, and the receiving screen
                // checks these codes against its request code. The cast requires the adapter's
                // context to be a Search_combo activity.
                if (mType.equals("nation")) {
                    data.putExtra("result_nazione", (combo.get(position).getName()));
                    data.putExtra("result_nazione_sigla", (combo.get(position).getKey()));
                    ((Search_combo)mContext).setResult(10, data);
                    ((Search_combo)mContext).finish();
                } else if (mType.equals("city")) {
                    data.putExtra("result_city", (combo.get(position).getName()));
                    data.putExtra("result_city_sigla", (combo.get(position).getKey()));
                    data.putExtra("latitudine_city", (combo.get(position).getLat()));
                    data.putExtra("longitudine_city", (combo.get(position).getLng()));
                    ((Search_combo)mContext).setResult(20, data);
                    ((Search_combo)mContext).finish();
                }
           }
        });
        return view;
    }


    // Filter the list by name

    public void filter(String charText) {

        // Both the query and each name are lowercased in the default locale, so matching is a
        // case-insensitive substring test: "ro" matches "Roma" and "Ferrara". An empty query
        // restores every entry.
        charText = charText.toLowerCase(Locale.getDefault());

        combo.clear();

        if (charText.length() == 0) {

            combo.addAll(arraylist);

        } else {

            for (Combo item : arraylist) {

                if (item.getName().toLowerCase(Locale.getDefault()).contains(charText))

                {

                    combo.add(item);

                }

            }

        }

        notifyDataSetChanged();

    }

}
