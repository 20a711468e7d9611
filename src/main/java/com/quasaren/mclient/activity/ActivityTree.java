/*
 * Shows a tree as a flat list. rows holds the visible nodes, levels holds each row's depth at the
 * same index, and opened holds the expanded nodes. A click on a leaf goes to onLeafClick, and a
 * click on an open node collapses it. A closed node is expanded from its cached "ns" children or,
 * without a cache, from getNodeAsync, whose reply is stored in "ns" before expanding. Subclasses
 * change the data source and the leaf action by overriding getTreeLabel, getTreeNodes and
 * onLeafClick.
 */
package com.quasaren.mclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.common.UICreator;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 树形页面. 节点: {id, lbl, leaf:Boolean, tid: 树id, url: 叶子的动作}; 有子节点的节点通过 getNode 就地展开,
 * 取到的子节点存入该节点的 "ns". 展开状态和层级只记在本页面的 levels/opened 中.
 */
public class ActivityTree extends ActivityBase {

	/** 当前显示的节点(已展开的子节点紧跟在父节点之后) */
	protected ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
	/**
	 * Every insert or remove on rows is done at the same index here, so the two lists always have
	 * equal length.
	 */
	private ArrayList<Integer> levels = new ArrayList<Integer>();
	/**
	 * contains and remove use Map.equals, which compares contents, so two nodes with equal maps
	 * count as the same node.
	 */
	private ArrayList<Map<String, Object>> opened = new ArrayList<Map<String, Object>>();
	protected TextView selectedView;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tree);
		selectedView = (TextView) findViewById(R.id.treeSelected);

		Intent intent = getIntent();
		String label = getTreeLabel(intent);
		ArrayList<Map<String, Object>> nodes = getTreeNodes(intent);
		for (int i = 0; i < nodes.size(); i++) {
			rows.add(nodes.get(i));
			// Top-level nodes start at depth 0.
			levels.add(0);
		}

		adapter = new BaseAdapter() {
			public int getCount() {
				return rows.size();
			}

			public Object getItem(int position) {
				return rows.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled view keeps its old icon, padding and text, so all of them are set
				// again on every call.
				TextView text = convertView == null ? new TextView(ActivityTree.this) : (TextView) convertView;
				Map<String, Object> node = rows.get(position);
				int icon = isLeaf(node) ? R.drawable.tree_nochild
						: (opened.contains(node) ? R.drawable.tree_down : R.drawable.tree_right);
				text.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
				text.setCompoundDrawablePadding(MClientFunction.dip2px(ActivityTree.this, 6));
				// The indent is 10 dp plus 20 dp per level; a level-2 row gets 50 dp.
				text.setPadding(MClientFunction.dip2px(ActivityTree.this, 10 + 20 * levels.get(position)),
						MClientFunction.dip2px(ActivityTree.this, 12), 0, MClientFunction.dip2px(ActivityTree.this, 12));
				text.setTextSize(18);
				text.setText((String) node.get("lbl"));
				return text;
			}
		};
		ListView listView = (ListView) findViewById(R.id.treeNodes);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MClientFunction.notifyClicked(ActivityTree.this);
				Map<String, Object> node = rows.get(position);
				if (isLeaf(node)) {
					onLeafClick(node);
				} else if (opened.contains(node)) {
					// 收起: 去掉紧随其后、层级更深的行
					int level = levels.get(position);
					// Removes the rows right after the node while they are deeper. For rows A(0),
					// B(1), C(2), D(0), clicking A removes B and C and stops at D. Removed rows
					// also leave opened, so they show collapsed when A is expanded again.
					while (position + 1 < rows.size() && levels.get(position + 1) > level) {
						opened.remove(rows.remove(position + 1));
						levels.remove(position + 1);
					}
					opened.remove(node);
					adapter.notifyDataSetChanged();
				} else if (node.get("ns") != null) {
					// The children cached in "ns" survive a collapse, so expanding again makes no
					// server call.
					expand(node, (ArrayList<Map<String, Object>>) node.get("ns"));
				} else {
					loadChildren(node);
				}
			}
		});

		UICreator.setTitleView(this, label, true, null, null);
	}

	/** 树形顶层标签 */
	protected String getTreeLabel(Intent intent) {
		return intent.getStringExtra("label");
	}

	/** 树形顶层节点 */
	protected ArrayList<Map<String, Object>> getTreeNodes(Intent intent) {
		return (ArrayList<Map<String, Object>>) intent.getSerializableExtra("treeNodes");
	}

	/** 点击叶子: 执行其url */
	protected void onLeafClick(Map<String, Object> node) {
		selectedView.setText((String) node.get("lbl"));
		Map<String, String> params = new HashMap<String, String>();
		// The leaf's action runs with authKey "menu" and the node's id as authId.
		params.put("authKey", "menu");
		params.put("authId", (String) node.get("id"));
		UrlAction.doAction(this, (Map) node.get("url"), params);
	}

	private static boolean isLeaf(Map<String, Object> node) {
		return Boolean.TRUE.equals(node.get("leaf"));
	}

	private void expand(Map<String, Object> node, ArrayList<Map<String, Object>> children) {
		// indexOf uses equals and finds the first matching row, which gives the position where the
		// children are inserted.
		int position = rows.indexOf(node);
		int level = levels.get(position) + 1;
		for (int i = 0; i < children.size(); i++) {
			// Children are inserted in order directly after the parent, one level deeper.
			rows.add(position + 1 + i, children.get(i));
			levels.add(position + 1 + i, level);
		}
		opened.add(node);
		adapter.notifyDataSetChanged();
	}

	private void loadChildren(final Map<String, Object> node) {
		MClientProgressDialog.show(this, "数据初始化", false, null);
		MServerDAO.getInstance().getNodeAsync((String) node.get("id"), (String) node.get("tid"), null, null,
				new PageDAOListener() {
					@Override
					public void onSuccess(DAOReturnObject returnObject) {
						MClientProgressDialog.dismiss();
						ArrayList<Map<String, Object>> children = (ArrayList<Map<String, Object>>) returnObject.getReturnObject();
						// A null reply is cached as an empty list, so the node shows as opened
						// with no children and is not requested again.
						if (children == null) {
							children = new ArrayList<Map<String, Object>>();
						}
						node.put("ns", children);
						expand(node, children);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 叶子打开的页面(请求码0)的返回: 102 跳转url, 103/104/105/1006 向上传递
		if (requestCode == 0) {
			// Only replies from request code 0 are passed on; other request codes are ignored
			// here.
			passResultUp(resultCode, data);
		}
	}
}
