/*
 * Reuses the tree screen but reads the label and top nodes from the "treeData" map extra, with
 * empty defaults. A leaf click returns the node's id and lbl as "key" and "description" with
 * RESULT_OK and closes the screen, instead of running the node's action.
 */
package com.quasaren.mclient.activity;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 树形查找: 与 ActivityTree 相同的树, 点击叶子时把节点的 id/lbl 作为 key/description 返回.
 * extras: treeData (getTree 的返回 {lbl, ns}), selectedId, selectedLabel.
 */
public class ActivityTreeLookup extends ActivityTree {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must follow super.onCreate, which assigns selectedView; it shows the caller's previous
		// selection.
		selectedView.setText(getIntent().getStringExtra("selectedLabel"));
	}

	private HashMap<String, Object> getTreeData(Intent intent) {
		HashMap<String, Object> treeData = (HashMap<String, Object>) intent.getSerializableExtra("treeData");
		// A missing extra becomes an empty map, so the getters below fall back to "" and an empty
		// list.
		return treeData == null ? new HashMap<String, Object>() : treeData;
	}

	@Override
	protected String getTreeLabel(Intent intent) {
		String label = (String) getTreeData(intent).get("lbl");
		return label == null ? "" : label;
	}

	@Override
	protected ArrayList<Map<String, Object>> getTreeNodes(Intent intent) {
		ArrayList<Map<String, Object>> nodes = (ArrayList<Map<String, Object>>) getTreeData(intent).get("ns");
		return nodes == null ? new ArrayList<Map<String, Object>>() : nodes;
	}

	@Override
	protected void onLeafClick(Map<String, Object> node) {
		Intent intent = new Intent();
		intent.putExtra("key", (String) node.get("id"));
		intent.putExtra("description", (String) node.get("lbl"));
		setResult(RESULT_OK, intent);
		finish();
	}
}
