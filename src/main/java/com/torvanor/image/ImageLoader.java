/*
 * Downloads an image on a static pool of three threads that every loader shares, and decodes it
 * there. The bitmap is then posted to the main thread, where it is set only if the view's latest
 * requested URL is still this one. The context passed in is not kept.
 */
package com.torvanor.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Downloads an image off the main thread and shows it in the view
public class ImageLoader {

	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	// the url each view shows last, so that a reused view keeps only its own image
	private static final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, int placeholder, final ImageView imageView) {
		views.put(imageView, url);
		if (placeholder != 0) {
			imageView.setImageResource(placeholder);
		}
		executor.execute(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(url).openStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					// Any failure, including decodeStream returning null for unreadable data,
					// leaves the view with its placeholder or its previous image.
					Log.e("ImageLoader", "Error loading " + url + ": " + e);
				}
				final Bitmap image = bitmap;
				// Views may be changed only on the main thread, hence the handler on the main
				// looper.
				handler.post(new Runnable() {
					public void run() {
						if (image != null && url.equals(views.get(imageView))) {
							imageView.setImageBitmap(image);
						}
					}
				});
			}
		});
	}
}
