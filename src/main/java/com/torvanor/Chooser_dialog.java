/*
 * Shows a short list of options and returns the code of the one tapped to the caller. The "from"
 * extra picks the list: "bike_my_update" builds five print options and "bike_details" builds two
 * message options. Each Choose row pairs a label from a string-array resource with a fixed code
 * and an icon. A tap puts that row's code under RESULT_CHOICE and finishes with result code 102.
 */
package com.torvanor;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class Chooser_dialog extends ListActivity{
	 public String [] chosers; 
	 /**
	  * Key under which the chosen code goes back to the caller, which must read the result with
	  * the same key.
	  */
	 public static String  RESULT_CHOICE="choice"; 
	 private List<Choose> chooserList; 
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
			
		if(getIntent().hasExtra("from")){
			
				if(getIntent().getExtras().getString("from").equals("bike_my_update")){
					populatePdf();
				}else if(getIntent().getExtras().getString("from").equals("bike_details")){
					populateMessage();
				}
		}    

		 // chooserList must already be built by populatePdf or populateMessage, so "from" has to
		 // match one of the two values above.
		 ArrayAdapter<Choose> adapter = new 
		            ChooserListArrayAdapter(this, chooserList);
		 setListAdapter(adapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){

		@Override
		    public void onItemClick (AdapterView<?> parent, View view, int position, long id){

		              Choose c = chooserList.get(position);
		               Intent returnIntent = new Intent();
		               returnIntent.putExtra(RESULT_CHOICE, c.getCode());
		               // The caller must check for 102, not RESULT_OK.
		               setResult(102, returnIntent);
		               Chooser_dialog. this.finish(); 
		    } }); }

	/**
	 * One row: the label shown, its icon, and the code returned when it is tapped.
	 */
	public class Choose{
		private String name; 
		private Drawable flag ; 
		private String code;
		public Choose(String name, String code, Drawable flag){
			this.name = name;
			this.code = code;  
			this.flag = flag; 
		}

	public String getName() {
		return name;
	}

	public Drawable getFlag() {
		return flag;
	}	
	public String getCode() {
		return code;
	}	
}
	private void populatePdf() {
		chooserList = new ArrayList<Choose>(); 
		// The string array needs at least five entries, because indexes 0 to 4 are read; labels
		// are matched to codes by position, so tapping the third row returns "red".
		chosers  = getResources().getStringArray(R.array.bike_choose_print); 
		chooserList.add(new Choose(chosers[0], "qr" , getResources().getDrawable(R.drawable.qr))); 
		chooserList.add(new Choose(chosers[1], "black" , getResources().getDrawable(R.drawable.pdf_black))); 
		chooserList.add(new Choose(chosers[2], "red" , getResources().getDrawable(R.drawable.pdf_red)));
		chooserList.add(new Choose(chosers[3], "yellow" , getResources().getDrawable(R.drawable.pdf_yellow)));
		chooserList.add(new Choose(chosers[4], "blue" , getResources().getDrawable(R.drawable.pdf_blue)));
	}
	
	private void populateMessage() {
		chooserList = new ArrayList<Choose>(); 
		// This array needs at least two entries; the first maps to "message" and the second to
		// "abuse".
		chosers  = getResources().getStringArray(R.array.bike_choose_send_message); 
		chooserList.add(new Choose(chosers[0], "message" , getResources().getDrawable(R.drawable.mail))); 
		chooserList.add(new Choose(chosers[1], "abuse" , getResources().getDrawable(R.drawable.abuse)));
	}

}
