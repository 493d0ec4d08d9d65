package com.torvanor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.json.JSONObject;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void home() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.home_bike).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(Bike.class.getName(), next.getComponent().getClassName());
		List<NameValuePair> p = new ArrayList<>();
		p.add(new BasicNameValuePair("nation", "true"));
		JSONObject json = new JSONParser().makeHttpRequest("http://www.cycleindex.example/app/app_nation_city.php", "POST", p);
		System.out.println("JSON " + json);
		assertNotNull(json);
		android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(50, 30, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 50, bos);
		byte[] b = bos.toByteArray();
		System.out.println("JPEG " + b.length + " " + Integer.toHexString(b[0] & 0xff) + Integer.toHexString(b[1] & 0xff) + " " + javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(b)));
	}
}
