/*
 * Requests one report from the server by reportDefId and filter while a progress dialog is shown.
 * On success it puts the report's "lbl" in the title bar and loads its "html" into the layout's
 * WebView.
 */
package com.quasaren.mclient.activity;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.common.UICreator;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;

import java.util.ArrayList;
import java.util.Map;

/**
 * 报表页面: 按 reportDefId 和 filter 取服务器算好的报表 {lbl, html}, 显示在 WebView 中.
 */
public class ActivityReport extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.report);
		UICreator.setTitleView(this, "", true, null, null);

		String reportDefId = getIntent().getStringExtra("reportDefId");
		ArrayList filter = (ArrayList) getIntent().getSerializableExtra("filter");
		// A missing filter extra becomes an empty list, so the request always gets a list.
		if (filter == null) {
			filter = new ArrayList();
		}
		final WebView webView = (WebView) findViewById(R.id.webview);

		MClientProgressDialog.show(this, "数据初始化", false, null);
		MServerDAO.getInstance().getReportDataAsync(reportDefId, filter, new PageDAOListener() {
			@Override
			public void onSuccess(DAOReturnObject returnObject) {
				// Only success is overridden here; the dialog is dismissed before the reply is
				// read.
				MClientProgressDialog.dismiss();
				Map report = (Map) returnObject.getReturnObject();
				UICreator.setTitleView(ActivityReport.this, (String) report.get("lbl"), true, null, null);
				// The html string is loaded with no base URL as UTF-8 text/html.
				webView.loadDataWithBaseURL(null, (String) report.get("html"), "text/html", "utf-8", null);
			}
		});
	}
}
