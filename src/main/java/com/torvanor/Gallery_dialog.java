/*
 * Opens a screen whose only view is an image, loaded asynchronously from the URL in the
 * "foto_show" extra; placeholder 0 leaves the view empty until the download ends.
 */
package com.torvanor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.torvanor.image.ImageLoader;

// Shows the image at the extra "foto_show"
public class Gallery_dialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_dialog_activity);

		ImageView foto = (ImageView) findViewById(R.id.foto_show);
		new ImageLoader(this).DisplayImage(getIntent().getExtras().getString("foto_show"), 0, foto);
	}
}
