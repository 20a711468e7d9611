/*
 * Picker for a list of {v, t} options. It shows each "t" as a label and pre-checks every option
 * whose "v" is in selectedItems. Single choice returns as soon as an option is tapped; multiple
 * choice returns when the title's right button is pressed. Any exception during setup is shown in
 * a close dialog.
 */
package com.quasaren.mclient.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.UICreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 下拉选择（单选/多选）
 * Single choice returns RESULT_FIRST_USER with the picked option {v,t} under "item"; multiple
 * choice returns 2 with the list of picked values under "items".
 */
public class ActivitySpinner extends ActivityBase {
	//选项 {v,t}
	private ArrayList<Map<String, String>> itemList = new ArrayList<Map<String, String>>();
	//已选的值
	private ArrayList<String> selectedItems = new ArrayList<String>();
	private boolean isMultiSelect = false;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			//不显示标题栏
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// When extras exist, all three values are replaced. If "itemList" is absent,
				// itemList becomes null, the size call throws, and the catch shows the error
				// dialog.
				itemList = (ArrayList<Map<String, String>>) extras.get("itemList");
				selectedItems = (ArrayList<String>) extras.get("selectedItems");
				isMultiSelect = extras.getBoolean("isMultiSelect");
			}

			String[] labels = new String[itemList.size()];
			for (int i = 0; i < itemList.size(); i++) {
				// A missing label becomes "", so labels stays index-aligned with itemList and list
				// positions equal itemList indices.
				labels[i] = itemList.get(i).get("t") == null ? "" : itemList.get(i).get("t");
			}

			listView = new ListView(this);
			if (isMultiSelect) {
				listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			} else {
				listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels));
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			}
			// 选中已选的值
			for (int i = 0; i < itemList.size(); i++) {
				// In single-choice mode, checking a second item unchecks the first, so only the
				// last matching option stays checked.
				if (selectedItems.contains(itemList.get(i).get("v"))) {
					listView.setItemChecked(i, true);
				}
			}
			// Single choice returns as soon as an option is tapped.
			if (!isMultiSelect) {
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						MClientFunction.notifyClicked(ActivitySpinner.this);
						Intent intent = new Intent();
						// The option is copied into a HashMap so a serializable map is put in the
						// result.
						intent.putExtra("item", new HashMap<String, String>(itemList.get(position)));
						setResult(Activity.RESULT_FIRST_USER, intent);
						finish();
					}
				});
			}

			setTitledContentView(listView, LayoutParams.FILL_PARENT);

			if (isMultiSelect) {
				// The title's right button returns the checked values in list order.
				UICreator.setTitleView(this, "请选择", true, "确定", new View.OnClickListener() {
					public void onClick(View v) {
						MClientFunction.notifyClicked(ActivitySpinner.this);
						ArrayList<String> items = new ArrayList<String>();
						for (int i = 0; i < itemList.size(); i++) {
							// The values follow list order, not tap order: with options a, b, c
							// and c then a checked, the result is ["a", "c"].
							if (listView.isItemChecked(i)) {
								items.add(itemList.get(i).get("v"));
							}
						}
						Intent intent = new Intent();
						intent.putExtra("items", items);
						// 2 differs from RESULT_FIRST_USER (1), which lets the caller tell a
						// multiple result from a single one.
						setResult(2, intent);
						finish();
					}
				});
			} else {
				UICreator.setTitleView(this, "请选择", true, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showCloseDialog("错误信息", e.toString(), true);
		}
	}
}
