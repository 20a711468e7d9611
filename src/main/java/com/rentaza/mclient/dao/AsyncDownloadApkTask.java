/*
 * Downloads the URL given as the only parameter, using the session's cookies, and copies the body
 * to a fixed file at the external storage root. On success it returns the file path as the result
 * object with code 0. A non-200 status or any I/O error becomes code 99 with the exception
 * message.
 */
package com.rentaza.mclient.dao;

import android.os.Environment;
import android.util.Log;

import com.rentaza.mclient.common.MClientException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 下载客户端安装包，保存为SD卡根目录下的 MClientV4.1.apk.
 */
public class AsyncDownloadApkTask extends AsyncDAOTask<String> {

	@Override
	protected DAOReturnObject doInBackground(String... params) {
		DAOReturnObject object = null;
		try {
			Log.i("URL", params[0]);
			HttpResponse response = MServerHttp.execute(new DefaultHttpClient(), new HttpGet(params[0]));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new MClientException("下载文件失败:" + response.getStatusLine().toString());
			}

			// The name is fixed, so each download overwrites the file from the previous one.
			String fileName = Environment.getExternalStorageDirectory() + "/MClientV4.1.apk";
			File file = new File(fileName);
			// Creates the storage root if it is missing, so the FileOutputStream below can open
			// the file.
			file.getParentFile().mkdirs();
			InputStream is = response.getEntity().getContent();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[1024 * 10];
			int len = 0;
			// read returns -1 only at end of stream. Writing just len bytes keeps a short final
			// read from copying leftover bytes of the 10 KB buffer.
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.close();
			is.close();
			object = new DAOReturnObject(0, "", fileName);
		} catch (Exception ex) {
			Log.e("M-Client", "下载文件失败!", ex);
			object = new DAOReturnObject(99, ex.getMessage(), null);
		}
		return object;
	}
}
