/*
 * Lists the files inside an archive from the maps the server returned; MClientFileRowAdapter draws
 * each row from the fname value that getFileName gives it.
 */
package com.rentaza.mclient.activity.adapter;

import com.quasaren.mclient.activity.ActivityRarAttachList;

import java.util.List;
import java.util.Map;

/**
 * 压缩文件内容列表的适配器。每项是 {fname: 文件名, lcn: 文件在压缩包中的位置}，
 * 显示按扩展名选取的文件图标和文件名。
 */
public class MClientRarAttachListAdapter extends MClientFileRowAdapter {

	/** 压缩包中的文件，服务器没有返回时为 null */
	private List<Map<String, Object>> fileList;

	public MClientRarAttachListAdapter(ActivityRarAttachList activity, List<Map<String, Object>> fileList) {
		super(activity);
		this.fileList = fileList;
	}

	@Override
	public int getCount() {
		// A null list, the case where the server returned none, counts as zero rows.
		return fileList == null ? 0 : fileList.size();
	}

	@Override
	public Object getItem(int position) {
		return fileList.get(position);
	}

	@Override
	protected String getFileName(int position) {
		return (String) fileList.get(position).get("fname");
	}
}
