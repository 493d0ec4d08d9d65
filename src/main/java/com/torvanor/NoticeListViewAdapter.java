/*
 * Turns the notice maps built by Notice into list rows. Each row shows the insertion date in bold
 * and the message, underlined when the map's "type" is "0". Only those type-"0" rows get a click
 * that opens Bike_details with the entry's serial and id_bike. The caller's list is kept by
 * reference and read by position. getItem and getItemId return fixed placeholder values, so row
 * data comes from the list itself.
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
import android.widget.TextView;

import com.torvanor.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class NoticeListViewAdapter extends BaseAdapter {
	
    // Declare Variables
	Context context;
    LayoutInflater inflater;
    ArrayList<HashMap<String, String>> data;
    ImageLoader imageLoader;
    /**
     * Shared scratch field that getView and every click handler overwrite; it holds whichever map
     * was read last.
     */
    HashMap<String, String> resultp = new HashMap<String, String>();
 
    public NoticeListViewAdapter(Context context, ArrayList<HashMap<String, String>> arraylist) {
        this.context = context;
        data = arraylist;
    }
 
    @Override
    public int getCount() {
        // The list must be non-null, since the count is read straight from it.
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

    @SuppressLint({ "ViewHolder", "DefaultLocale" })
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Declare Variables
    	TextView data_notice;
    	TextView message;
    	
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row view is inflated on every call and convertView is not reused; the ViewHolder
        // lint warning is suppressed above for this reason.
        View itemView = inflater.inflate(R.layout.notice_activity_item, parent, false);
        // Get the position
        resultp = data.get(position);
 
        // Locate the TextView in notice_activity_item.xml
        data_notice = (TextView) itemView.findViewById(R.id.data_notice);
        message = (TextView) itemView.findViewById(R.id.message);
      
        // Capture position and set to the TextView
        data_notice.setText(Html.fromHtml("<b>" + resultp.get("data_inserimento") + "</b>"));
        
        // Notice always stores a "type" key, so for its lists get never returns null here; "0"
        // marks the rows that get a link.
        if(resultp.get("type").equals("0")) {
        	message.setText(Html.fromHtml("<u><b>" + resultp.get("messaggio") + "</b></u>"));
        } else {
        	message.setText(Html.fromHtml("<b>" + resultp.get("messaggio") + "</b>"));
        }
        
        if(resultp.get("type").equals("0")) {
            itemView.setOnClickListener(new View.OnClickListener() {
     			   @Override
    		       public void onClick(View view) {
    		    	   // Get the position
    		    	   resultp = data.get(position);
    		    	   Intent i = new Intent(context, Bike_details.class);
    		    	   // Pass all data serial
    		    	   i.putExtra("serial", resultp.get("serial"));
    		    	   i.putExtra("id_bike", resultp.get("id_bike"));
    		    	   // These two extras are passed with fixed values for Bike_details to read.
    		    	   i.putExtra("from","search_id");
    		    	   i.putExtra("bike_from","");
               		 // Start Bike_details Class
					   context.startActivity(i);
          		 }
  			});
        }
        
        return itemView;
    }
}
