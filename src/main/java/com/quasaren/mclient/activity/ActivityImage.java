package com.quasaren.mclient.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.common.UICreator;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;

import java.io.ByteArrayOutputStream;

/**
 * 附件在线阅览: 服务器把附件(文档的页面)生成图片, 分段传回, 拼好后显示.
 * extras: tag ("file"), dataFrom, fileName, fileLocation.
 */
public class ActivityImage extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Bundle b = getIntent().getExtras();
		final String dataFrom = b.getString("dataFrom");
		final String fileName = b.getString("fileName");
		final String fileLocation = b.getString("fileLocation");

		final ImageView imageView = new ImageView(this);
		setTitledContentView(imageView, LinearLayout.LayoutParams.FILL_PARENT);
		UICreator.setTitleView(this, fileName, true, null, null);

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				MClientProgressDialog.dismiss();
				if (msg.what == 0) {
					imageView.setImageBitmap((Bitmap) msg.obj);
				} else {
					showCloseDialog("错误信息", (String) msg.obj, false);
				}
			}
		};

		MClientProgressDialog.show(this, "数据初始化", false, null);
		new Thread() {
			public void run() {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					// 每一段数据在 onSuccess 中到达
					MServerDAO.getInstance().previewAttach("preview", dataFrom, fileLocation, fileName,
							getCacheDir().toString(), "", 0, new DAOAsyncListener() {
								@Override
								public void onSuccess(DAOReturnObject returnObject) {
									byte[] data = (byte[]) returnObject.getReturnObject();
									bytes.write(data, 0, data.length);
								}
							});
					Bitmap bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
					if (bitmap == null) {
						handler.obtainMessage(1, "图片解析失败!").sendToTarget();
					} else {
						handler.obtainMessage(0, bitmap).sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.obtainMessage(1, e.getMessage()).sendToTarget();
				}
			}
		}.start();
	}
}
