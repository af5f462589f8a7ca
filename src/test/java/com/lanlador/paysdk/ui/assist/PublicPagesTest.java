/*
 * Opens PublicWebActivity directly with title and url extras, then checks the title view and the
 * URL its WebView was asked to load. ScreenTestSupport's SDK setup and teardown run around each
 * test.
 */
package com.lanlador.paysdk.ui.assist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.ui.ScreenTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PublicPagesTest {
	final ScreenTestSupport s = new ScreenTestSupport();

	@Before
	public void setUp() throws Exception {
		s.setUp();
	}

	@After
	public void tearDown() {
		s.tearDown();
	}

	@Test
	public void webPageShowsTitleAndLoadsUrl() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublicWebActivity.class)
				.putExtra("title", "信用卡认证协议").putExtra("url", "http://127.0.0.1/agreement.html");
		PublicWebActivity web = Robolectric.buildActivity(PublicWebActivity.class, intent).setup().get();
		assertEquals("信用卡认证协议", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
		// Robolectric's WebView shadow only records the URL, so nothing is fetched from that
		// address.
		assertEquals("http://127.0.0.1/agreement.html", shadowOf((WebView) web.findViewById(R.id.wv_content)).getLastLoadedUrl());
	}
}
