/*
 * Pages through a server-rendered document one image at a time. loadPage runs the preview call on
 * a worker thread and appends every chunk the listener receives into one byte buffer. It then
 * decodes the buffer to a Bitmap and posts it to handler with the page number and the count the
 * call returned. The handler runs on the UI thread: it dismisses the progress dialog, shows the
 * image, and updates page and pageCount, which the previous and next buttons check before they ask
 * for a neighbouring page. A failed decode or an exception is shown in a close dialog instead.
 */
package com.quasaren.mclient.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.common.UICreator;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;

import java.io.ByteArrayOutputStream;

/**
 * 附件在线阅览: 服务器把附件(文档的页面)生成图片, 分段传回, 拼好后显示; 上页/下页翻看文档的各页.
 * extras: tag ("file"), dataFrom, fileName, fileLocation.
 */
public class ActivityImage extends ActivityBase {

	private String dataFrom;
	private String fileName;
	private String fileLocation;
	/** 当前页(从1开始)和总页数 */
	private int page = 1;
	private int pageCount = 1;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Bundle b = getIntent().getExtras();
		dataFrom = b.getString("dataFrom");
		fileName = b.getString("fileName");
		fileLocation = b.getString("fileLocation");

		final ImageView imageView = new ImageView(this);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
		//翻页: 上页、第几页/共几页、下页
		LinearLayout pageBar = new LinearLayout(this);
		pageBar.setGravity(Gravity.CENTER);
		Button previousButton = UICreator.createPageTurningButton(this, 1001, "上页");
		final TextView pageText = UICreator.createTotalPageText(this, 1004);
		Button nextButton = UICreator.createPageTurningButton(this, 1002, "下页");
		// dip2px turns the 60x35 dp button size into pixels for this screen; the margins given to
		// setMargins are plain pixels.
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(MClientFunction.dip2px(this, 60), MClientFunction.dip2px(this, 35));
		l.setMargins(10, 5, 10, 5);
		pageBar.addView(previousButton, l);
		pageBar.addView(pageText);
		pageBar.addView(nextButton, l);
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MClientFunction.notifyClicked(ActivityImage.this);
				// page changes only when the handler receives a decoded page, so a failed load
				// leaves the counter on the last page shown.
				if (page > 1) loadPage(page - 1);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MClientFunction.notifyClicked(ActivityImage.this);
				// pageCount starts at 1, so "next" does nothing until the first reply sets the
				// real count.
				if (page < pageCount) loadPage(page + 1);
			}
		});
		content.addView(pageBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setTitledContentView(content, LinearLayout.LayoutParams.FILL_PARENT);
		UICreator.setTitleView(this, fileName, true, null, null);

		// A Handler built without a Looper binds to the creating thread, here the UI thread, so
		// handleMessage may touch the views. The worker thread reaches the views only through this
		// handler.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				MClientProgressDialog.dismiss();
				// what 0 carries the Bitmap in obj, the page in arg1 and the count in arg2; any
				// other what carries error text in obj.
				if (msg.what == 0) {
					imageView.setImageBitmap((Bitmap) msg.obj);
					page = msg.arg1;
					pageCount = msg.arg2;
					pageText.setText(page + "/" + pageCount);
				} else {
					showCloseDialog("错误信息", (String) msg.obj, false);
				}
			}
		};
		// Must come after handler is assigned, because the worker thread posts to it.
		loadPage(1);
	}

	/**
	 * 取第wanted页的图片, 拼好后连同总页数交给handler
	 */
	private void loadPage(final int wanted) {
		MClientProgressDialog.show(this, "数据初始化", false, null);
		new Thread() {
			public void run() {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					// 每一段数据在 onSuccess 中到达
					int count = MServerDAO.getInstance().previewAttach("preview", dataFrom, fileLocation, fileName,
							getCacheDir().toString(), "", wanted, new DAOAsyncListener() {
								@Override
								public void onSuccess(DAOReturnObject returnObject) {
									byte[] data = (byte[]) returnObject.getReturnObject();
									// Chunks are appended in the order the callbacks arrive, and
									// the whole page is rebuilt from them.
									bytes.write(data, 0, data.length);
								}
							});
					// Decoding runs after previewAttach returns, on whatever bytes were appended
					// by then. BitmapFactory returns null for data it cannot read, including an
					// empty buffer, and that case is reported as a parse failure.
					Bitmap bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
					if (bitmap == null) {
						handler.obtainMessage(1, "图片解析失败!").sendToTarget();
					} else {
						// For example, asking for page 3 of a document whose call returns 10 posts
						// what 0, arg1 3, arg2 10.
						handler.obtainMessage(0, wanted, count, bitmap).sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.obtainMessage(1, e.getMessage()).sendToTarget();
				}
			}
		}.start();
	}
}
