/*
 * Shows a titled page that hosts a WebView for a url taken from the launch extras, with JavaScript
 * on and navigation kept inside the view. Back steps through the web history before it leaves the
 * page.
 */
package com.lanlador.paysdk.ui.assist;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.framework.ui.ExActivity;

/**
 * 公共网页页面: 显示 extras 中 title 标题与 url 网页.
 */
public class PublicWebActivity extends ExActivity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_web_paysdk);

		Bundle bundle = getIntent().getExtras();
		String title = bundle.getString("title");
		String url = bundle.getString("url");

		((ImageView) findViewById(R.id.img_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tv_title)).setText(title);
		webView = (WebView) findViewById(R.id.wv_content);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient makes links load in this WebView instead of handing them to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		// 网页可后退时先后退
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
