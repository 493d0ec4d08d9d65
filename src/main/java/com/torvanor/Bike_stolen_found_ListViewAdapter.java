/*
 * Feeds the stolen-bike search results to a list, one row per map built by Bike_stolen's search
 * task. Each row shows the labelled id, status and city as HTML, loads a thumbnail through
 * ImageLoader, and on tap opens Bike_details with that bike's fields as extras.
 */
package com.torvanor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvanor.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("ViewHolder")
public class Bike_stolen_found_ListViewAdapter extends BaseAdapter {

	// Declare Variables
	Context context;
	LayoutInflater inflater;
	ArrayList<HashMap<String, String>> data;
	/**
	 * Scratch reference to the row being drawn; getView overwrites it on every call, so the click
	 * handler looks its row up again.
	 */
	HashMap<String, String> resultp = new HashMap<String, String>();
	ImageLoader imageLoader;

	public Bike_stolen_found_ListViewAdapter(Context context,
			ArrayList<HashMap<String, String>> arraylist) {
		this.context = context;
		data = arraylist;
		imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View itemView, ViewGroup parent) {
		// Declare Variables
		TextView id;
		TextView stato;
		TextView comune;
		ImageView flag;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates a new row on every call without reusing itemView; the ViewHolder lint warning
		// is suppressed for this.
		itemView = inflater.inflate(R.layout.bike_stolen_activity_result_item,
				parent, false);
		// Get the position
		resultp = data.get(position);

		// Locate the TextViews in the item layout
		id = (TextView) itemView.findViewById(R.id.id_bike);
		stato = (TextView) itemView.findViewById(R.id.status_bike);
		comune = (TextView) itemView.findViewById(R.id.comune_bike);

		// Locate the ImageView in the item layout
		flag = (ImageView) itemView.findViewById(R.id.flag);

		// Capture position and set to the TextViews
		id.setText(Html.fromHtml(resultp.get("id")));
		stato.setText(Html.fromHtml(resultp.get("stato")));
		comune.setText(Html.fromHtml(resultp.get("comune")));

		// Capture position del primo valore != null
		boolean uploads_dir = true;
		String prima_foto;
		// Takes the first of foto1 to foto5 that isn't the text "null", e.g. foto1 "null" and
		// foto2 "a.jpg" gives "a.jpg" from the uploads folder; with no photo at all, a name built
		// from the id entry plus ".png" is loaded from the qr folder with any '#' removed.
		if (!resultp.get("foto1").equals("null"))
			prima_foto = resultp.get("foto1");
		else if (!resultp.get("foto2").equals("null"))
			prima_foto = resultp.get("foto2");
		else if (!resultp.get("foto3").equals("null"))
			prima_foto = resultp.get("foto3");
		else if (!resultp.get("foto4").equals("null"))
			prima_foto = resultp.get("foto4");
		else if (!resultp.get("foto5").equals("null"))
			prima_foto = resultp.get("foto5");
		else {
			prima_foto = resultp.get("id") + ".png";
			uploads_dir = false;
		}

		// Capture position and set to the ImageView
		if (uploads_dir) {
			imageLoader.DisplayImage(
					"https://www.velotrack.example/uploads_t/" + prima_foto, 0,
					flag);
		} else
			imageLoader.DisplayImage(
					"https://www.velotrack.example/app/qr/"
							+ prima_foto.replaceAll("#", ""), 0, flag);

		// Capture ListView item click
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Re-read by position because resultp then holds the last row drawn, not
				// necessarily this one.
				resultp = data.get(position);
				Intent i = new Intent(context, Bike_details.class);
				// send data to Details
				i.putExtra("id_bike", resultp.get("id_bike"));
				i.putExtra("bike_from", resultp.get("bike_from"));
				i.putExtra("id", resultp.get("id"));
				i.putExtra("serial", resultp.get("serial"));
				// from is always "stolen" here, apart from the map's own bike_from.
				i.putExtra("from", "stolen");
				i.putExtra("codice_personale", resultp.get("codice_personale"));
				// The status text travels under the stato_vis key.
				i.putExtra("stato_vis", resultp.get("stato"));
				i.putExtra("descrizione", resultp.get("descrizione"));

				i.putExtra("foto1", resultp.get("foto1"));
				i.putExtra("foto2", resultp.get("foto2"));
				i.putExtra("foto3", resultp.get("foto3"));
				i.putExtra("foto4", resultp.get("foto4"));
				i.putExtra("foto5", resultp.get("foto5"));
				i.putExtra("comune", resultp.get("comune"));
				i.putExtra("privacy", resultp.get("privacy"));
				// Start Bike_details

				context.startActivity(i);
			}
		});
		return itemView;
	}
}
