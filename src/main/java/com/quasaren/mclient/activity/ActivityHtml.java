/*
 * Shows the page named by the intent's "url" extra in a full-screen WebView with JavaScript on,
 * under the shared title bar. The bar starts with an empty title and is rebuilt with the page's
 * own title whenever the WebView reports one.
 */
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
		WebView webView = new WebView(this);
		setTitledContentView(webView, LinearLayout.LayoutParams.FILL_PARENT);
		UICreator.setTitleView(this, "", true, null, null);

		webView.getSettings().setJavaScriptEnabled(true);
		// 链接在本页面内打开, 页面标题显示在标题栏
		webView.setWebViewClient(new WebViewClient());
		// Each title the page reports rebuilds the title bar through the same setTitleView call
		// used at start, so the back flag and the empty right button stay the same.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				UICreator.setTitleView(ActivityHtml.this, title, true, null, null);
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
