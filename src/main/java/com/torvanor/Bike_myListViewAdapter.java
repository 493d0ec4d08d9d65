/*
 * Turns each bike map into a list row showing the id, personal code, status and a thumbnail, and
 * opens Bike_my_update with all of that row's fields when the row is tapped. data holds the list
 * reference passed in by the activity. getView inflates a new row on every call. The thumbnail is
 * the first photo not equal to "null", otherwise a QR image built from the id.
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

public class Bike_myListViewAdapter extends BaseAdapter {

	// Declare Variables
	Context context;
	LayoutInflater inflater;
	ArrayList<HashMap<String, String>> data;
	/**
	 * Shared between getView and the click listeners, which is why onClick reads
	 * data.get(position) again before using it.
	 */
	HashMap<String, String> resultp = new HashMap<String, String>();
	ImageLoader imageLoader;

	public Bike_myListViewAdapter(Context context,
			ArrayList<HashMap<String, String>> arraylist) {
		this.context = context;
		data = arraylist;
		// A single ImageLoader serves every row of this adapter.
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

	/**
	 * Suppresses the view-holder lint warning, since convertView is ignored and each row is
	 * inflated from scratch.
	 */
	@SuppressLint("ViewHolder")
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Declare Variables
		TextView id;
		TextView codice_personale;
		TextView stato;

		ImageView flag;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.bike_my_activity_item,
				parent, false);
		// Get the position
		resultp = data.get(position);

		// Locate the TextViews in bike_my_activity_item.xml
		id = (TextView) itemView.findViewById(R.id.id_bike);
		codice_personale = (TextView) itemView
				.findViewById(R.id.code_personal_bike);
		stato = (TextView) itemView.findViewById(R.id.status_bike);
		flag = (ImageView) itemView.findViewById(R.id.flag);

		// Capture position and set results to the TextViews
		id.setText(Html.fromHtml(context
				.getString(R.string.bike_my_bike_page_result_id)
				+ ": <b>"
				+ resultp.get("id") + "</b>"));
		

		// Fields are compared with the text "null", the form a JSON null takes here; a "null"
		// personal code shows as "-".
		String cp = "-";
		if (!resultp.get("codice_personale").equals("null")) {
			cp = resultp.get("codice_personale");
		} 
		codice_personale.setText(Html
				.fromHtml(context
						.getString(R.string.bike_my_bike_page_result_personal_code)
						+ ": <b>"
						+ cp + "</b>"));
		stato.setText(Html.fromHtml(context
				.getString(R.string.bike_my_bike_page_result_status)
				+ ": <b>"
				+ resultp.get("stato") + "</b>"));
		
		// Use the first uploaded photo, otherwise the bike's QR code image
		boolean immagine_da_upload = false;
		String prima_foto;
		// Photos are tried in order from foto1 to foto5. For example, foto1 "null" and foto2
		// "a.jpg" load uploads_t/a.jpg.
		if (!resultp.get("foto1").equals("null")) {
			prima_foto = resultp.get("foto1");
			immagine_da_upload = true;
		} else if (!resultp.get("foto2").equals("null")) {
			prima_foto = resultp.get("foto2");
			immagine_da_upload = true;
		} else if (!resultp.get("foto3").equals("null")) {
			prima_foto = resultp.get("foto3");
			immagine_da_upload = true;
		} else if (!resultp.get("foto4").equals("null")) {
			prima_foto = resultp.get("foto4");
			immagine_da_upload = true;
		} else if (!resultp.get("foto5").equals("null")) {
			prima_foto = resultp.get("foto5");
			immagine_da_upload = true;
		} else {
			// With no photo the id becomes the QR file name; for example, id "#12" gives
			// "#12.png".
			prima_foto = resultp.get("id")+".png";
		}
		
		if (immagine_da_upload) {
			// Set the results into ImageView
			imageLoader.DisplayImage("https://www.cycle-records.example/uploads_t/"+prima_foto,
					0, flag);
		} else {			
			// replaceAll removes every '#', so "#12.png" requests qr/12.png.
			imageLoader.DisplayImage("https://www.cycle-records.example/app/qr/"+prima_foto.replaceAll("#", ""),
					0, flag);
		}
		
		

		// Listen for ListView Item Click
		itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Get the position
				resultp = data.get(position);

				// Open the update page for the selected bike
				Intent intent = new Intent(context, Bike_my_update.class);

				// Parsiamo i valori al page successivo
				intent.putExtra("id", resultp.get("id"));
				intent.putExtra("serial", resultp.get("serial"));
				intent.putExtra("codice_personale", resultp.get("codice_personale"));
				// The value stored under "stato" is sent as "stato_vis", the name the JSON used.
				intent.putExtra("stato_vis", resultp.get("stato"));
				intent.putExtra("id_stato", resultp.get("id_stato"));
				intent.putExtra("id_tipo_aggiornamento", resultp.get("id_tipo_aggiornamento"));
				intent.putExtra("descrizione", resultp.get("descrizione"));
				intent.putExtra("foto1", resultp.get("foto1"));
				intent.putExtra("foto2", resultp.get("foto2"));
				intent.putExtra("foto3", resultp.get("foto3"));
				intent.putExtra("foto4", resultp.get("foto4"));
				intent.putExtra("foto5", resultp.get("foto5"));				
				intent.putExtra("id_bike", resultp.get("id_bike"));
				intent.putExtra("scrittura", resultp.get("scrittura"));
				intent.putExtra("scrittura_message", resultp.get("scrittura_message"));
				
				// Start the update activity
				context.startActivity(intent);
			}
		});

		return itemView;
	}
}
