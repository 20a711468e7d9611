/*
 * Lists attachments held as String arrays; MClientFileRowAdapter draws each row and this class
 * supplies only the count, the items and the file name.
 */
package com.rentaza.mclient.activity.adapter;

import com.quasaren.mclient.activity.ActivityMultiAttachView;

import java.util.List;

/**
 * 附件列表的适配器。每项是 String[]{文件名, 文件位置}，显示按扩展名选取的文件图标和文件名。
 */
public class MClientMultiAttachViewAdapter extends MClientFileRowAdapter {

	private List<String[]> fileNameList;

	public MClientMultiAttachViewAdapter(ActivityMultiAttachView activity, List<String[]> fileNameList) {
		super(activity);
		this.fileNameList = fileNameList;
	}

	@Override
	public int getCount() {
		return fileNameList.size();
	}

	@Override
	public Object getItem(int position) {
		return fileNameList.get(position);
	}

	@Override
	protected String getFileName(int position) {
		// Only element 0, the file name, is read here.
		return fileNameList.get(position)[0];
	}
}
