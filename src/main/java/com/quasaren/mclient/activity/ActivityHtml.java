package com.quasaren.mclient.activity;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.rentaza.mclient.common.UICreator;

/**
 * 网页页面: 在 WebView 中打开 extra "url".
 */
public class ActivityHtml extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(getLayoutInflater().inflate(R.layout.title, null), new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		WebView webView = new WebView(this);
		layout.addView(webView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		setContentView(layout);
		UICreator.setTitleView(this, "", true, null, null);

		webView.getSettings().setJavaScriptEnabled(true);
		// 链接在本页面内打开, 页面标题显示在标题栏
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				UICreator.setTitleView(ActivityHtml.this, title, true, null, null);
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
