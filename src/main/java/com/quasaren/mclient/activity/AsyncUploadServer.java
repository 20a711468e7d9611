/*
 * Background uploader. It works on the shared static queue of files keyed by local path.
 * onStartCommand merges new entries and starts one worker thread if none is running. The worker
 * takes waiting files through nextFile under the queue lock and sends each in 64 KB chunks,
 * updating its state and progress. When no waiting file is left, nextFile clears the worker and
 * records the start id that stopSelf will use.
 */
package com.quasaren.mclient.activity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.rentaza.mclient.dao.MServerDAO;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 后台上传服务: 上传 ActivityMultiAttachView 离线提交时排队的文件 (extra "uploadFiles": 本地路径 →
 * {fileName, lcn, fileNamePath, state, progress, id}), 每次 64K, 并更新 state/progress.
 * 上传成功的文件移出队列, 失败的留下 (state UPLOAD_FAILED); 没有等待上传的文件时服务自行停止.
 */
public class AsyncUploadServer extends Service {

	/** 上传队列, 与 ActivityMultiAttachView.uploadFiles 的结构相同 */
	public static final HashMap<String, Object> uploadFiles = new HashMap<String, Object>();
	/**
	 * 65536 bytes per chunk.
	 */
	private static final long PER_UPLOAD_BYTES = 1024 * 64;
	private Thread uploadThread;
	// 最近一次启动的id, 上传线程结束时只有它能停止服务
	private int lastStartId;
	/**
	 * Set under the lock when the worker ends. A start after that creates a new thread and a newer
	 * id, so stopSelf with this id no longer stops the service.
	 */
	private int endStartId;
	private volatile boolean stopped = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (uploadFiles) {
			lastStartId = startId;
			if (intent != null && intent.getSerializableExtra("uploadFiles") != null) {
				// Entries with a path already in the queue replace the old entry.
				uploadFiles.putAll((HashMap<String, Object>) intent.getSerializableExtra("uploadFiles"));
			}
			// 上传线程在同一把锁下取完队列才结束, 所以这里新加的文件不会漏传
			if (uploadThread == null) {
				uploadThread = new Thread() {
					public void run() {
						uploadAll();
					}
				};
				uploadThread.start();
			}
		}
		// The service is not restarted by the system after being killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Checked by the worker between chunks and between files; a file cut off this way keeps
		// its UPLOADING state.
		stopped = true;
		super.onDestroy();
	}

	/** 下一个等待上传的文件; 没有时上传线程结束, 返回 null */
	private HashMap<String, Object> nextFile() {
		synchronized (uploadFiles) {
			Iterator<Object> it = uploadFiles.values().iterator();
			while (it.hasNext()) {
				HashMap<String, Object> uploadFile = (HashMap<String, Object>) it.next();
				// Only UPLOAD_WAIT entries are picked; failed ones stay in the map and are not
				// retried by this loop. HashMap iteration order decides which file goes next.
				if (Integer.valueOf(ActivityMultiAttachView.UPLOAD_WAIT).equals(uploadFile.get("state"))) {
					return uploadFile;
				}
			}
			uploadThread = null;
			endStartId = lastStartId;
			return null;
		}
	}

	private void uploadAll() {
		HashMap<String, Object> uploadFile;
		while (!stopped && (uploadFile = nextFile()) != null) {
			// Marking the file UPLOADING first keeps nextFile from handing it out again.
			uploadFile.put("state", ActivityMultiAttachView.UPLOADING);
			File file = new File((String) uploadFile.get("fileNamePath"));
			long fSize = file.length();
			long pos = 0;
			boolean success = true;
			try {
				// 与 ActivityMultiAttachView 相同的分段: 整段 64K, 最后一段为剩余字节(可能为 0)
				while (!stopped) {
					// For 150000 bytes the steps are 65536, 65536, then 18928, which is below
					// 65536 and ends the loop. For exactly 131072 bytes a final 0-byte step ends
					// it.
					long step = (pos + PER_UPLOAD_BYTES > fSize) ? fSize - pos : PER_UPLOAD_BYTES;
					success = MServerDAO.getInstance().uploadFileAsync("upload", (String) uploadFile.get("lcn"), pos, file, step, 0);
					if (!success || step < PER_UPLOAD_BYTES) {
						break;
					}
					pos += step;
					// After the first chunk of 150000 bytes, progress is 65536 * 100 / 150000 =
					// 43. An empty file breaks on its first 0-byte step, so it never reaches this
					// division.
					uploadFile.put("progress", (int) (pos * 100 / fSize));
				}
			} catch (Exception e) {
				Log.e("AsyncUploadServer", "上传文件失败: " + uploadFile.get("fileNamePath"), e);
				success = false;
			}
			if (stopped) {
				break;
			}
			if (success) {
				uploadFile.put("progress", 100);
				uploadFile.put("state", ActivityMultiAttachView.UPLOAD_SUCCES);
				synchronized (uploadFiles) {
					// Success removes the entry whose key equals fileNamePath; failed files stay
					// queued.
					uploadFiles.remove(uploadFile.get("fileNamePath"));
				}
			} else {
				uploadFile.put("state", ActivityMultiAttachView.UPLOAD_FAILED);
			}
		}
		stopSelf(endStartId);
	}
}
