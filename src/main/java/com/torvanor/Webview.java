/*
 * Opens a screen that loads into its WebView the URL from the "page" extra, which Home and Login
 * pass when they start it.
 */
package com.torvanor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

// Shows the page at the extra "page"
public class Webview extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);

		WebView webview = (WebView) findViewById(R.id.webview);
		webview.loadUrl(getIntent().getExtras().getString("page"));
	}
}
