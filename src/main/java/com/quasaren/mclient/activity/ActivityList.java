/*
 * Shows server records for a data object and layout as a plain or advanced list, framed by a title
 * bar, a bottom shortcut bar, a page-turning strip and an area of page buttons. onCreate reads the
 * names, the listLayout map, the query filter and the page from the intent extras, builds the
 * views, then calls refreshActivity. refreshActivity fetches a page asynchronously and pushes it
 * into whichever adapter createListView made. Every page change (previous, next, jump, reaching
 * the list end in scroll mode, or a new filter from the query form) updates page and calls
 * refreshActivity again. Advanced lists also download image previews in the background into
 * previewBms, keyed by record key and recycled in onDestroy.
 */
package com.quasaren.mclient.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentaza.mclient.activity.adapter.MClientAdvancedListAdapter;
import com.rentaza.mclient.activity.adapter.MClientListAdapter;
import com.rentaza.mclient.common.DrawableContainer;
import com.rentaza.mclient.common.FieldUtil;
import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.common.UICreator;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;
import com.rentaza.mclient.dao.MServerSettingInfoDAO;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 此类为列表界面
 */
public class ActivityList extends ActivityBase implements ActivityNavigationInterface {
	/** 对象名 */
	private String dataObjectName;
	
	/** 布局名 */
	private String layoutName;
	
	/** 列表界面布局 */
	private Map<String, Object> listLayout = new HashMap<String, Object>();
	
	/** 列表界面内容 */
	private Map<String, Object> listData = new HashMap<String, Object>();
	
	/**
	 * Records currently handed to the adapter. It stays null until the first successful load. In
	 * scroll mode each loaded page is appended to it; otherwise it is replaced by the new page's
	 * "rl" list on every load.
	 */
	private List<Map<String, Object>> recordList;

	/** 查询过滤器 */
	private List queryFilter;
	
	/** 页码 */
	private int page;
	
	/** 起始字段的位置*/
	private int startFieldIndex = 0;
	
	/** 此列表是否为高级列表 */
	private String isAdvancedList = "0";

	/** 是否有页面按钮 */
	private boolean hasPageBtn = false;
	
	/** 是否批量操作 */
	private boolean msel = false;
	
	/** 是否为滚动列表 */
	private boolean isScrollList = false;
	
	/**
	 * Only one of the two adapters is created, chosen in createListView by isAdvancedList; the
	 * other stays null.
	 */
	private MClientListAdapter listAdapter;
	private MClientAdvancedListAdapter advancedListAdapter;

	/**
	 * Id of the page-turning strip; the page-button container is placed ABOVE this id, so the rule
	 * and the id must match.
	 */
	private static final int TURN_PAGE_VIEW_ID = 999;
	
	/**
	 * Replaced inside createListView by the view UICreator builds around the chosen adapter;
	 * refreshActivity and the preview handler read the adapter back from here.
	 */
	private ListView listView;
	
	/** 页面列表标准按钮 */
	private List<Map<String, Object>> listPageButtons = new ArrayList<Map<String, Object>>();
	
	/** 菜单中列表的按钮 */
	private List<Map<String, Object>> listMenuButtons = new ArrayList<Map<String, Object>>();

	/** 滚动列表是否正在刷新 */
	private boolean refreshing = false;
	
	/**
	 * Button columns per row, read from csty "button_col". createListFormButton caps every colspan
	 * at this value and divides the screen width by it, so it must be at least 1.
	 */
	private int btnColms = 1;
	
	/** 存放改变图片大小后的bitmap的map */
	private Map<String,Bitmap> previewBms = new HashMap<String,Bitmap>();

	/**
	 * Records passed to page and menu buttons under "records". This class only reads it; it is
	 * filled through setMeslRecords or through the list getMeslRecords returns. When it is empty,
	 * button actions receive null instead of a data map.
	 */
	private List<Map> meslRecords = new ArrayList<Map>();
	
	/** 是否已经查询,在滚动列表刷新时需要*/
	private boolean isQuery = false;

	public List<Map> getMeslRecords() {
		return meslRecords;
	}

	public void setMeslRecords(List<Map> meslRecords) {
		this.meslRecords = meslRecords;
	}

	public String getDataObjectName() {
		return dataObjectName;
	}

	public void setDataObjectName(String dataObjectName) {
		this.dataObjectName = dataObjectName;
	}

	public String getLayoutName() {
		return layoutName;
	}

	public void setLayoutName(String layoutName) {
		this.layoutName = layoutName;
	}

	public Map<String, ?> getListLayout() {
		return listLayout;
	}

	public void setListLayout(Map<String, Object> listLayout) {
		this.listLayout = listLayout;
	}

	public List<?> getQueryFilter() {
		return queryFilter;
	}

	public void setQueryFilter(List queryFilter) {
		this.queryFilter = queryFilter;
	}

	public int getPage() {
		return page;
	}

	/**
	 * Only stores the number; the list shows that page only after refreshActivity runs.
	 */
	public void setPage(int page) {
		this.page = page;
	}

	public int getStartFieldIndex() {
		return startFieldIndex;
	}

	public void setStartFieldIndex(int startFieldIndex) {
		this.startFieldIndex = startFieldIndex;
	}

	public Map<String,Bitmap> getPreviewBms() {
		return previewBms;
	}

	public void setPreviewBms(Map<String,Bitmap> previewBms) {
		this.previewBms = previewBms;
	}

	/**
	 * Order matters here. The extras and csty flags must be read before createListView, which
	 * sizes and wires the views by isScrollList and isAdvancedList. setContentView must come
	 * before refreshActivity, whose callback finds the page fields and the button area by id. Any
	 * exception shows its text in an alert whose close button finishes the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// 消掉标题栏
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			Bundle bundle = this.getIntent().getExtras();
			// Without extras the fields keep their defaults: listLayout stays an empty map and
			// page stays 0.
			if (bundle != null) {
				dataObjectName = bundle.getString("dataObjectName");
				layoutName = bundle.getString("layoutName");
				listLayout =  (Map<String, Object>)bundle.get("listLayout");
				queryFilter = (ArrayList<Map<String, Object>>)bundle.get("queryFilter");
				Log.d("queryFilter--------------", queryFilter.toString());
				Log.i("ActivityList", "listLayout=" + listLayout);
				page = bundle.getInt("page");
			}	
			
			String label = "";
			if (listLayout != null) {
				label = (String) listLayout.get("lbl");
				// Kept as a string; later code treats "1" as an advanced list and "0" as a plain
				// one.
				isAdvancedList = FieldUtil.isAdvancedList(listLayout);
				if (listLayout.get("msel") != null) {
					msel = (Boolean) listLayout.get("msel");
				}
				if (listLayout.get("csty") != null) {
					Map<String, String> csty = (Map<String, String>) listLayout.get("csty");
					if (csty.get("button_col") != null) {
						// A non-numeric button_col throws NumberFormatException, which falls to
						// the catch below and closes the screen.
						btnColms = Integer.parseInt(csty.get("button_col")) ;
					}
					if (csty.get("scroll2page") != null) {
						// scroll2page equal to 1 switches to scroll mode: the page strip is
						// collapsed, and reaching the list end loads the next page.
						isScrollList = (Integer.parseInt(csty.get("scroll2page")) == 1) ? true : false;
					}
				}
			}
			
			RelativeLayout rootLayout = new RelativeLayout(this);
			RelativeLayout topTitleLayout = (RelativeLayout) ((LayoutInflater) this
					.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.title, null);
			// The title sits at the top and the shortcut bar at the bottom; the list area is
			// stretched between the title background and the shortcut bar.
			RelativeLayout.LayoutParams topTitleParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			topTitleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			rootLayout.addView(topTitleLayout, topTitleParams);
			
			RelativeLayout.LayoutParams bottomShortcutParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			bottomShortcutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rootLayout.addView(UICreator.createShortcutBar(this,
					SHORTCUT_BAR_ID, hasShortcutBar,
					hasMoreShortcutItem, shortcutField,
					ActivityList.this.getShortcutBarListener(this, rootLayout)),
					bottomShortcutParams);
			
			RelativeLayout.LayoutParams centerViewParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			centerViewParams.addRule(RelativeLayout.BELOW,
					R.id.title_background);
			centerViewParams.addRule(RelativeLayout.ABOVE,
					SHORTCUT_BAR_ID);
			
			rootLayout.addView(createListView(), centerViewParams);

			setContentView(rootLayout);	
			
			// 检查列表是否有查询字段
			boolean hasQueryField = com.rentaza.mclient.common.FieldUtil.hasQueryField((List<Map<String, Object>>)listLayout.get("item"));
			
			// title设置带有查询按钮
			if (hasQueryField) {
				// Opens the query form with request code 9, passing the layout from the original
				// intent, the current filter, both names and page 1. onActivityResult takes result
				// 1 from that request as a new filter and reloads from page 1.
				View.OnClickListener saveListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 取出layout信息
						HashMap<String, Object> layout = (HashMap<String, Object>) ActivityList.this.getIntent().getExtras().get("listLayout");

						// 跳转查询界面
						Intent intent = new Intent(ActivityList.this, ActivityQueryForm.class);

						// 把layout传递到下一个activity
						intent.putExtra("listLayout", layout);

						// query_filter传递到下一个界面
						intent.putExtra("queryFilter", (ArrayList) queryFilter);
						
						// dataObjectName传递到下一个界面
						intent.putExtra("dataObjectName", dataObjectName);
						
						// layoutName传递到下一个界面
						intent.putExtra("layoutName", layoutName);
						
						// page传递到下一个界面
						intent.putExtra("page", 1);

						// 打开新的窗口,请求码为9.
						// 根据新窗口返回值来确定是否刷新父界面
						ActivityList.this.startActivityForResult(intent, 9);
					}

				};
				
				// The title gets the query button only when some layout item is a query field.
				UICreator.setTitleView(this, label, true, "查询", saveListener);
			} else {
				UICreator.setTitleView(this, label, true, null, null);
			}
			
			// First load; the views it updates exist only after setContentView above.
			refreshActivity();
		} catch (Exception e) {
			e.printStackTrace();
			new AlertDialog.Builder(this)
					   .setTitle(R.string.alert_info)
					   .setMessage(e.toString())
					   .setNeutralButton("关闭", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int whichButton) {
									ActivityList.this.finish();
								}
				       })
				       .show();	
		}	
	}

		
	/**
	 * Recycles every scaled preview bitmap that is not yet recycled, then empties the map, so
	 * their memory is released when the screen goes away.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (previewBms != null) {
			Iterator<String> iter = previewBms.keySet().iterator();
			while (iter.hasNext()) {
				Bitmap bm = previewBms.get(iter.next());
				if (bm != null && ! bm.isRecycled()) {
					bm.recycle();
				}

			}
			previewBms.clear();
		}
	}


	/**
	 * Builds the center area: the page-turning strip at the bottom, the page-button container (id
	 * 998) above it, and the list (id 1000) filling the rest. At this point listData is still the
	 * empty map it starts as, so the advanced adapter starts with an empty list and the plain
	 * adapter with null records. refreshActivity supplies the data later.
	 */
	private RelativeLayout createListView(){
		
		listView = new ListView(this);
		
		/** 
		 * 列表中单个记录的事件处理
		 */
		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {		
				
				ArrayList<Map<String, Object>> displayDatas = (ArrayList<Map<String, Object>>)listData.get("rl");
				if (isAdvancedList.equals("0") && position==0) {
			        // 普通列表的第一项不响应点击
				} else {
					MClientFunction.notifyClicked(ActivityList.this);
					Map record = (Map) parent.getItemAtPosition(position);
					// Row buttons are the layout's "dbtn" merged with the record's own "btn". The
					// index passed on is shifted for plain lists: tapping position 3 gives pos 2,
					// since row 0 is not a record. Advanced lists pass the position unchanged.
					List<Map<String, Object>> cfgButtons = (List<Map<String, Object>>) listLayout.get("dbtn");
					List<Map<String, Object>> dataButtons = (List<Map<String, Object>>) record.get("btn");
					// 合并界面按钮及数据按钮
					final List<Map<String, Object>> buttons = UICreator.collateMenuButtons(cfgButtons, dataButtons);
					// 生成对应的listForm的position
					final int pos = (isAdvancedList.equalsIgnoreCase("0")) ? position - 1 : position;
					// With no merged buttons, the tap ends after the click notice.
					if (buttons.size() > 0) {
						CharSequence[] menus = new CharSequence[buttons.size()];
						for (int i = 0; i < buttons.size(); i++) {
							menus[i] = (CharSequence) buttons.get(i).get("lbl");
						}
						
						// 如果列表上有且只有一个按钮存在，直接执行相应的URL
						if (buttons.size() == 1) {
							MClientFunction.notifyClicked(ActivityList.this);
							Map<String,Object> button = buttons.get(0);
							MClientFunction.buttonForwardAction(ActivityList.this, button, "list_rec", dataObjectName, record, pos, displayDatas);
							return;
						}
						
						// Otherwise a chooser lists the button labels; the chosen index maps
						// straight back into buttons, because the labels array was filled in the
						// same order.
						new AlertDialog.Builder(ActivityList.this)
							.setTitle("请选择操作")
							.setItems(menus, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									MClientFunction.notifyClicked(ActivityList.this);
									Map<String,Object> button = buttons.get(which);
									MClientFunction.buttonForwardAction(ActivityList.this, button, "list_rec", dataObjectName, record, pos, displayDatas);
									}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									MClientFunction.notifyClicked(ActivityList.this);
									dialog.dismiss();
								}
							})
							.show();
					}
				}
			}			
		};

		// create List view with buttons and page layout
		RelativeLayout turnPageLayout = new RelativeLayout(this);
		// In scroll mode the strip is hidden and also given zero height, here and again in l4, so
		// the list reaches the bottom.
		turnPageLayout.setVisibility(isScrollList ? View.INVISIBLE : View.VISIBLE);

		// 创建翻页layout
		RelativeLayout.LayoutParams l2 =
			new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, isScrollList ? 0 : LayoutParams.WRAP_CONTENT);
			l2.addRule(RelativeLayout.CENTER_VERTICAL, -1);
			turnPageLayout.setId(TURN_PAGE_VIEW_ID);
			turnPageLayout.setLayoutParams(l2);
		
		LinearLayout childLayout = new LinearLayout(this);
			//设置焦点
			childLayout.setFocusable(true);
			childLayout.setFocusableInTouchMode(true);
		RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(0,0);
		
		turnPageLayout.addView(childLayout);
		// Fixed ids 1001 to 1004 anchor the RelativeLayout rules below. refreshActivity and the
		// jump handler find the total-page text as 1004 and the page-number field as 1005.
		final int PREVIOUS_PAGE_BUTTON_ID = 1001;
		Button previousButton = UICreator.createPageTurningButton(this, PREVIOUS_PAGE_BUTTON_ID, "上页");
		// dip2px converts 60 by 35 dp into pixels for the device density.
		l = new RelativeLayout.LayoutParams(MClientFunction.dip2px(this, 60),MClientFunction.dip2px(this, 35));
		l.setMargins(10, 5, 5, 5);
		l.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		turnPageLayout.addView(previousButton, l);
		View.OnClickListener prevPageButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MClientFunction.notifyClicked(ActivityList.this);
				goPreviousPage();
			}
		};
		previousButton.setOnClickListener(prevPageButtonClickListener);

		final int NEXT_PAGE_BUTTON_ID = 1002;
		Button nextButton = UICreator.createPageTurningButton(this, NEXT_PAGE_BUTTON_ID, "下页");
		l = new RelativeLayout.LayoutParams(MClientFunction.dip2px(this, 60),MClientFunction.dip2px(this, 35));
		l.setMargins(5, 5, 5, 5);
		l.addRule(RelativeLayout.RIGHT_OF, PREVIOUS_PAGE_BUTTON_ID);
		turnPageLayout.addView(nextButton, l);
		View.OnClickListener nextPageButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MClientFunction.notifyClicked(ActivityList.this);
				goNextPage();
			}
		};
		nextButton.setOnClickListener(nextPageButtonClickListener);	
		final int JUMP_PAGE_BUTTON_ID = 1003;
		Button jumpButton = UICreator.createPageTurningButton(this, JUMP_PAGE_BUTTON_ID, "跳转");
		l = new RelativeLayout.LayoutParams(MClientFunction.dip2px(this, 60),MClientFunction.dip2px(this, 35));
		l.setMargins(0, 5, 10, 5);
		// The strip reads, left to right: previous, next, then, pinned to the right edge, the page
		// field, the total-page text and the jump button. Each of the last three is placed LEFT_OF
		// the one after it.
		l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		turnPageLayout.addView(jumpButton, l);
		View.OnClickListener jumpPageButtonClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MClientFunction.notifyClicked(ActivityList.this);
						// Reads the typed page from the field with id 1005 and hides the soft
						// keyboard before jumping.
						EditText pageNumText = (EditText) ActivityList.this.findViewById(1005);
						// 隐藏键盘
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(pageNumText.getWindowToken(),0);
						String jumpPageText = pageNumText.getText().toString();
						goJumpPage(jumpPageText);
			}
		};
		jumpButton.setOnClickListener(jumpPageButtonClickListener);
		final int TOTAL_PAGE_TEXT_ID = 1004;
		TextView textView = UICreator.createTotalPageText(this, TOTAL_PAGE_TEXT_ID);
		l = new RelativeLayout.LayoutParams(MClientFunction.dip2px(this, 50),MClientFunction.dip2px(this, 35));
		l.setMargins(0, 5, 0, 5);
		l.addRule(RelativeLayout.LEFT_OF, JUMP_PAGE_BUTTON_ID);
		turnPageLayout.addView(textView, l);
		EditText currentPageText = UICreator.createCurrentPageText(this);
		l = new RelativeLayout.LayoutParams(
				MClientFunction.dip2px(this, 40),
				MClientFunction.dip2px(this, 40));
		l.setMargins(5, 5, 0, 5);
		l.addRule(RelativeLayout.LEFT_OF, TOTAL_PAGE_TEXT_ID);
		turnPageLayout.addView(currentPageText, l);
		
		// 创建相邻的layout
		RelativeLayout newlayout =
			new RelativeLayout(this);
		RelativeLayout.LayoutParams l3 =
			new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		newlayout.setLayoutParams(l3);
		
		// 生成翻页layout
		RelativeLayout.LayoutParams l4 =new RelativeLayout.LayoutParams
		(LayoutParams.FILL_PARENT, isScrollList ? 0 : LayoutParams.WRAP_CONTENT);
		l4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);	
		newlayout.addView(turnPageLayout, l4);		

		
		// 增加页面按钮的基准View
		LinearLayout buttonLayout = UICreator.createListPageBtnView(this);
		// Id 998 is how createListFormButton later finds this container to fill it with rows of
		// buttons.
		buttonLayout.setId(998);
		RelativeLayout.LayoutParams l8 = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		l8.setMargins(0, 3, 0, 3);
		l8.addRule(RelativeLayout.ABOVE, TURN_PAGE_VIEW_ID);
		newlayout.addView(buttonLayout, l8);	
		 
		// 列表区域的布局参数
		RelativeLayout.LayoutParams l5 = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// The list area fills from the top down to the button container.
		l5.addRule(RelativeLayout.ABOVE, 998);
		l5.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		l5.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if (isScrollList) {
			l5.bottomMargin = 5;
		}
		
		/// 展示抽象出来的列表
		if (isAdvancedList.equals("1")) {
		// 高级列表
			List<Map<String, Object>> recordList = new ArrayList<Map<String, Object>>();
			// This local list shadows the recordList field. Because listData is still empty here,
			// the list stays empty.
			if ((List<Map<String, Object>>) listData.get("rl") != null) {
				recordList = (List<Map<String, Object>>) listData.get("rl");
			}
			boolean column_Label = FieldUtil.getCstyForColumn_Label(listLayout);
			advancedListAdapter = new MClientAdvancedListAdapter(this,
					 recordList,
					 (List<Map<String, Object>>) listLayout.get("item"),
					 column_Label);
			
			// The ListView created at the start of this method is discarded here and replaced by
			// the one built around the adapter.
			listView =  UICreator.createAdListView(this,advancedListAdapter,itemClickListener,null);
		    LinearLayout advancedListLayout = new LinearLayout(this);	
			LinearLayout.LayoutParams ld = new LinearLayout.LayoutParams(
					 LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		    advancedListLayout.addView(listView, ld);
		    ld.setMargins(10, 10, 10, 0);
		    advancedListLayout.setId(1000);
			newlayout.addView(advancedListLayout, l5);

		}else{
		//普通列表
			listAdapter = new MClientListAdapter(this, (List<Map<String, Object>>)listData.get("rl"), (List<Map<String, Object>>)listLayout.get("item"),msel);
			listView = UICreator.createListView(this,listAdapter,itemClickListener);
			
			// Plain lists sit in a HorizontalScrollView, so rows wider than the screen can scroll
			// sideways.
			HorizontalScrollView scrollView = new HorizontalScrollView(this);
			scrollView.addView(listView);
			scrollView.setId(1000);
			newlayout.addView(scrollView, l5);
		}
			
		if (isScrollList) {
			listView.setOnScrollListener(new AbsListView.OnScrollListener(){
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
					// refreshing is set before the load and cleared in refreshActivity's
					// callbacks, so the many onScroll calls while the list rests at its end start
					// only one load. Example: with "tp" 3 and page 1, reaching the last row loads
					// page 2, then page 3; at page 3 nothing more is requested.
					if (listData.get("tp") != null && ! refreshing) {
						int totalPage = (Integer) listData.get("tp");
						if (totalPage > page && firstVisibleItem+visibleItemCount == totalItemCount) {
							refreshing = true;
							page ++;
							refreshActivity();
						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}
				
			});
		}
		
		return newlayout;
	}

	/**
	 * Packs listPageButtons into rows of btnColms columns, each button taking its colspan, then
	 * adds one horizontal LinearLayout per row to container 998. Example with btnColms 3 and
	 * colspans 2, 2, 1: the second button does not fit after the first (2+2 > 3), so the first row
	 * closes with one button. i is then stepped back, and the second button starts a new row with
	 * the third, giving rows [b0] and [b1, b2].
	 */
	private void createListFormButton() {
		// 得到按钮个数
		if (listPageButtons.size() == 0) return;
		
		// 对按钮按照每行按钮数以及colspan进行排版
		List<List<Map<String,Object>>> tableBtnList = new ArrayList<List<Map<String,Object>>>();
		List<Map<String,Object>> aRowBtn = null;
		// A row closes only when the next button fails to fit or the last button has been placed.
		// Since colspan is capped at btnColms, a retried button always fits in a fresh row, so the
		// i-- step cannot repeat forever.
		for (int i = 0, colspanAll = 0; i < listPageButtons.size(); i++) {
			if (colspanAll == 0) {
				aRowBtn = new ArrayList<Map<String,Object>>();
			}
			int colspan = 1;
			Map<String,Object> btnField = listPageButtons.get(i);
			// Every button here has a non-null style map, because refreshActivity routes only
			// buttons with a style into listPageButtons.
			Map<String,String> style = (Map<String,String>) btnField.get("style");
			if (style.get("colspan") != null) {
				colspan = Integer.parseInt(style.get("colspan"));
			}
			// 比截定的值还要大
			if (colspan > btnColms) {
				colspan = btnColms;
			}

			// The capped value is written back into the button's own style map, and the second
			// loop reads colspan from there.
			style.put("colspan", String.valueOf(colspan)); 
			if (colspanAll + colspan <= btnColms) {
				colspanAll += colspan;
				aRowBtn.add(btnField);
				if (i == listPageButtons.size() - 1 && aRowBtn != null) {
					tableBtnList.add(aRowBtn);
				}
			} else {
				if (aRowBtn != null) {
					tableBtnList.add(aRowBtn);
				}
				colspanAll = 0;
				i --;
			}
		}
		
		// 按行生成新button并加入到table中
		LinearLayout linearLayout = (LinearLayout) this.findViewById(998);
		linearLayout.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				40);
		linearParams.setMargins(0, 3, 0, 0);
		// Maps each button's view id (0, 1, 2 and so on, in creation order) to its button map; the
		// shared listener looks up the tapped button by v.getId().
		HashMap<Integer,Object> btnFields = new HashMap<Integer,Object>();
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map data = new HashMap();				
				if(meslRecords.size()>0)
					data.put("records",meslRecords);
				Map<String,Object> btnField = (Map<String, Object>) btnFields.get(v.getId());
				MClientFunction.buttonForwardAction(ActivityList.this, btnField, "list_form",dataObjectName,meslRecords.size()>0?data:null);
			}
		};
		int id = 0;
		for (int i = 0; i < tableBtnList.size(); i++) {
			List<Map<String,Object>> rowBtn = tableBtnList.get(i);
			// Each column is the screen width divided by btnColms. For example, 480 px with 3
			// columns gives 160 px, so a colspan-2 button is 320 px wide. Row and button heights
			// are 40 raw pixels, not dp.
			int btnMinWidth = MClientFunction.getWidthPixels() / btnColms;
			LinearLayout aRow = new LinearLayout(this);
			// Orientation 0 is LinearLayout.HORIZONTAL.
			aRow.setOrientation(0);
			aRow.setLayoutParams(linearParams);
			aRow.setGravity(Gravity.CENTER_VERTICAL);
			linearLayout.addView(aRow);
			
			for (int j = 0; j < rowBtn.size(); j++) {
				Map<String,Object> btnField = rowBtn.get(j);
				String label = (String) btnField.get("lbl");
				Map<String,String> style = (Map<String,String>) btnField.get("style");
				int colspan = Integer.parseInt(style.get("colspan"));
				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
						btnMinWidth * colspan,
						40);
				
				Button button = UICreator.createListPageButton(this, btnField, "" + label, id);
				button.setOnClickListener(listener );
				aRow.addView(button,rowParams);
				btnFields.put(id, btnField);
				id++;
			}
		}
	}

	/**
	 * 定义分页
	 */
	protected  void goPreviousPage(){
		//当前在首页
		if(page <= 1){
			// Pages start at 1; at or below it the page is left unchanged and only the toast
			// appears.
			Toast toast = Toast.makeText(getApplicationContext(),
					"已到第一页,不能前翻!", Toast.LENGTH_LONG);
			toast.show();
		}else{
			page--;
			refreshActivity();
		}
	}
	
	
	/**
	 * The total comes from "tp" of the last response; if it is missing, totalPage stays 0 and
	 * every forward turn is refused. Example: with "tp" 4, page 4 shows the toast, while page 3
	 * moves to 4 and reloads.
	 */
	protected  void goNextPage(){
		//当前在最后一页
		int totalPage = 0; 
		if (listData != null && listData.get("tp") != null) totalPage = (Integer) listData.get("tp");
		if(page >= totalPage){
			Toast toast = Toast.makeText(getApplicationContext(),
					"已到最后一页,不能后翻!", Toast.LENGTH_LONG);
			toast.show();
		}else{
			page++;
			refreshActivity();
		}
	}
	
	/**
	 * An empty entry falls back to the current page, which then simply reloads. Only digit
	 * characters pass the check, so "-2" or "1.5" are refused with a format toast. "0" passes that
	 * check but fails the range check. With "tp" 5, "3" loads page 3 and "7" reports that the page
	 * does not exist.
	 */
	protected  void goJumpPage(String jumpPageText){
		String s = jumpPageText.trim();
		if (s.equals("") || s==null) s = String.valueOf(page);
		//过滤非法参数
		for (int i=0; i<s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"页码格式错误!", Toast.LENGTH_LONG);
				toast.show();
				return;
			}
		}
		
		int jumpPage = 0;
		try {
			jumpPage = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			// Too many digits for an int: left at 0, the page does not exist.
		}
		
		// As in goNextPage, a missing "tp" leaves totalPage at 0, so every number is out of range.
		int totalPage = 0; 
		if (listData != null && listData.get("tp") != null) totalPage = (Integer) listData.get("tp");
		if(jumpPage > totalPage || jumpPage < 1){
			Toast toast = Toast.makeText(getApplicationContext(),
					"指定页不存在!", Toast.LENGTH_LONG);
			toast.show();
		}else{
			page=jumpPage;
			refreshActivity();
		}
	}
	
	/**
	 * Builds the dialogs shown through showDialog. Ids 102 and 103 both ask for confirmation, and
	 * on OK they finish with ACTIVITY_RESULT_CODE_LOGOUT as the result. Id 105 asks for a user id
	 * and password. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			// 注销
			case 102:
				AlertDialog.Builder logoutBuilder = new AlertDialog.Builder(this);
				logoutBuilder.setIcon(android.R.drawable.ic_dialog_alert);
				logoutBuilder.setTitle("确定要注销吗？");
				logoutBuilder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								MClientFunction.notifyClicked(ActivityList.this);
								ActivityList.this
										.setResult(ACTIVITY_RESULT_CODE_LOGOUT);
								finish();
							}
						});
				logoutBuilder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								MClientFunction.notifyClicked(ActivityList.this);
							}
						});
				dialog = logoutBuilder.create();
				break;
			// 退出
			case 103:
				AlertDialog.Builder exitBuilder = new AlertDialog.Builder(this);
				exitBuilder.setIcon(android.R.drawable.ic_dialog_alert);
				exitBuilder.setTitle("确定要退出吗？");
				exitBuilder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								MClientFunction.notifyClicked(ActivityList.this);
								ActivityList.this
										.setResult(ACTIVITY_RESULT_CODE_LOGOUT);
								finish();
							}
						});
				exitBuilder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								MClientFunction.notifyClicked(ActivityList.this);
							}
						});
				dialog = exitBuilder.create();
				break;
			case 105:
				LayoutInflater inflater =  LayoutInflater.from(this);
				RelativeLayout loginView =  (RelativeLayout)inflater.inflate(R.layout.login_dialog, null);
				final EditText userText = (EditText)  loginView.findViewById(R.id.userId);
				final EditText pwdText = (EditText)  loginView.findViewById(R.id.password);	
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle("需要登录");
				builder.setView(loginView);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								MClientFunction.notifyClicked(ActivityList.this);
								// On OK the login goes through the inherited doLogin with the
								// stored server URL, the current party id, the typed credentials
								// and an empty auth code.
								String serverURL = MServerSettingInfoDAO.getInstance().getUrl();
								String partyId = MClientFunction.getCurrentPartyId();
							    String userId = userText.getText().toString();
							    String password = pwdText.getText().toString();
							    String authCode = "";						
								ActivityList.this.doLogin(serverURL, partyId, userId, password, authCode);
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								MClientFunction.notifyClicked(ActivityList.this);
							}
						});
				dialog = builder.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Returning true lets the menu appear; its items are rebuilt in onPrepareOptionsMenu each time
	 * it opens.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt on every open, so changes to listMenuButtons show up the
		// next time. List-button item ids are their indices from 0, which onOptionsItemSelected
		// uses to look them up again. Group 100 with ids 100 to 103 holds the fixed submenu.
		menu.clear();
		
		int i = 0;
		for (Map<String,Object> button : listMenuButtons) {
			menu.add(0, i, i, (String) button.get("lbl")).setIcon(DrawableContainer.getUrlIcon((Map) button.get("url")));
			i++;
		}

		SubMenu sub = menu.addSubMenu(100, 100, 100, "更多操作").setIcon(android.R.drawable.ic_menu_more);
		sub.add(100, 101, 101, "首页");
		sub.add(100, 102, 102, "注销");
		sub.add(100, 103, 103, "退出");

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			MClientFunction.notifyClicked(this);
			// Id 100 is the submenu itself; opening it needs no action here.
			if (item.getItemId() == 100) {
				return true;
			}	
			if (item.getItemId() == 101) {
				MClientFunction.notifyClicked(this);
				// Finishes with ACTIVITY_RESULT_CODE_GO_INDEX as the result for the caller.
				setResult(ACTIVITY_RESULT_CODE_GO_INDEX);
				finish();
			} else if (item.getItemId() == 102) {
				showDialog(102);
			} else if (item.getItemId() == 103) {
				showDialog(103);
			} else {
				// Any other id is an index into listMenuButtons. The action gets meslRecords under
				// "records" when there are any, otherwise null.
				Map<String,Object> button = listMenuButtons.get(item.getItemId());
				Map data = new HashMap();				
				if(meslRecords.size()>0)
					data.put("records",meslRecords);
				MClientFunction.buttonForwardAction(this, button, "list_form",dataObjectName,meslRecords.size()>0?data:null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception while handling the item shows its text, and closing the alert finishes
			// the activity.
			new AlertDialog.Builder(this)
				   .setTitle("提示信息")
				   .setMessage(e.toString())
				   .setNeutralButton("关闭", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int whichButton) {
							ActivityList.this.finish();
						}
				   })
				   .show();	
		}
		return true;
	}
	
/**
 * 设置图片预览																		
 * @param actionType  操作类型
 * @param dataFrom     数据来源
 * @param fileName     请求图片的名称
 * @param location     文件位置
 * @param imageWidth   图片所在区域单元格的宽度
 * @param imageHeight  图片所在区域单元格的高度
 * @param key          预览图对应记录的key
 */
public void getImagePreView(final String actionType, final String dataFrom ,final String fileName,final String location, final int imageWidth, final int imageHeight, final String key){	
	/**
	 * 处理文件下载
	 */
	@SuppressWarnings("unchecked")
	final Handler handler = new Handler(){
		@SuppressWarnings("restriction")
		@Override
		public void handleMessage(Message msg) {			    
		    // The Handler is bound to the looper of the thread that called getImagePreView, so
		    // decoding, scaling, storing and the adapter refresh run there. what 0 carries the
		    // downloaded file; what 1 carries error text and only shows the failure alert.
		    super.handleMessage(msg);
		    switch (msg.what) {
			    case 0:{
					File tempFile = (File)msg.obj;	
					try {
						// The whole file is copied into memory in 10240-byte chunks before
						// decoding.
						BufferedInputStream instream = new BufferedInputStream(new FileInputStream(tempFile));
					    ByteArrayOutputStream outStream= new ByteArrayOutputStream();
					    byte[] cache = new byte[10240];
					    for (int length; (length = instream.read(cache)) != -1;)
					    outStream.write(cache, 0, length);
					    byte[] data = outStream.toByteArray();
					    instream.close();
					    outStream.flush();
					    outStream.close();
					    
					    // An empty file leaves the preview unset and shows no alert.
					    if (data.length != 0) {
						    Bitmap bm = null;
						    // 流转成bitmap
						    try {
							    bm = BitmapFactory.decodeByteArray(data, 0, data.length);
						    } catch (OutOfMemoryError err) {
								err.printStackTrace();
						    }
							//获取图片宽和高
							int width = bm.getWidth();
							int height = bm.getHeight();
							//得到重新计算的宽高因子
							float scaleWid = (float) imageWidth / width;
							// Width and height scale separately, so the aspect ratio is not kept.
							// A 200 by 100 image bound for a 55 by 55 cell scales by 0.275 and
							// 0.55 and comes out 55 by 55.
							float scaleHei = (float) imageHeight / height;
							//缩放
							Matrix matrix = new Matrix();
							matrix.postScale(scaleWid, scaleHei);					
							// createBitmap with the matrix makes a new scaled bitmap. That scaled
							// copy is what previewBms keeps under the record key, and onDestroy
							// recycles it.
							bm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
							// 保存缩放后的预览图
							previewBms.put(key, bm);

							// 重新刷新该列表上的内容
							if (listView.getFooterViewsCount() > 0) {
								// With footer views, the ListView wraps its adapter in a
								// HeaderViewListAdapter, so the advanced adapter must be unwrapped
								// before it is notified. Both paths cast to the advanced adapter.
								HeaderViewListAdapter headerViewListAdapter =  (HeaderViewListAdapter) listView.getAdapter();
								MClientAdvancedListAdapter adapter = (MClientAdvancedListAdapter) headerViewListAdapter.getWrappedAdapter();
								adapter.notifyDataSetChanged();
							} else {
								MClientAdvancedListAdapter adapter = (MClientAdvancedListAdapter) listView.getAdapter();
								adapter.notifyDataSetChanged();
							}
					    }
					}
					catch (Exception e)
					{
						e.printStackTrace();
						new AlertDialog.Builder(ActivityList.this)
							.setTitle(R.string.alert_info)
							.setMessage("加载图片预览失败！")
							.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int whichButton) {}
							})
							.show();
					}
			    }
			    break;
			    case 1:{
					new AlertDialog.Builder(ActivityList.this)
						.setTitle(R.string.alert_info)
						.setMessage("加载图片预览失败！")
						.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int whichButton) {}
						})
						.show();
			    }
			    break;
			    default:
			    	break;
		    }
		}	
	};

	DAOAsyncListener daoListener = new DAOAsyncListener() {
		@Override
		public void onSuccess(DAOReturnObject returnObject) {
			Message msgSuccess = new Message();
			try {
				// The file is looked for in the cache directory under the requested name. Message
				// 0 carries that File, and message 1 carries the error text if building it fails.
				File tempFile = new File(getCacheDir(), fileName);
				msgSuccess.what = 0;
				msgSuccess.obj = tempFile;
				handler.sendMessage(msgSuccess);
			} catch (Exception e) {
				msgSuccess.what = 1;
				msgSuccess.obj = e.toString();
				handler.sendMessage(msgSuccess);
			}
		}
		
		@Override
		public void onError(DAOReturnObject returnObject) {
			// Called on the download thread: the alert is built and shown on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
			new AlertDialog.Builder(ActivityList.this)
			.setTitle(R.string.alert_info)
			.setMessage("加载图片预览失败！")
			.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int whichButton) {}
			})
			.show();
				}
			});
		}
		
		@Override
		public void setProgressMessage(String message) {
			MClientProgressDialog.setMessage(message);
		}
	};

	// The download call runs on a new thread so the caller is not blocked. When the call returns,
	// success is reported through daoListener, which hands the file to the handler. If the call
	// throws, onError shows the failure alert on the UI thread.
	new Thread() {
		@Override
		public void run() {
			try {
			    // 从服务器获取文件流
			    MServerDAO.getInstance().downloadFileAsync(actionType, dataFrom, location, fileName, getCacheDir().toString(), "", daoListener);
				daoListener.onSuccess(new DAOReturnObject(0, ""));
		    } catch (Exception e) {
			    e.printStackTrace();
				daoListener.onError(new DAOReturnObject(1, e.getMessage()));
		    }
		}
    }.start();
}
	
	/**
	 * Results for request code 0: refresh reloads the list, and go-URL runs the URL map from extra
	 * "__MCLIENT_GO_URL". Logout, exit, go-index and user-changed are set unchanged as this
	 * activity's own result before it finishes, so the same code reaches its caller.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case ACTIVITY_RESULT_CODE_REFRESH:
				refreshActivity();
				break;
			case ACTIVITY_RESULT_CODE_GO_URL:		
				// 跳转url
				Map<String,Object> url = (Map<String,Object>) data.getExtras().get("__MCLIENT_GO_URL");
				UrlAction.doAction(this, url, new HashMap());
				break;
			case ACTIVITY_RESULT_CODE_LOGOUT:
				setResult(ACTIVITY_RESULT_CODE_LOGOUT);
				finish();
				break;
			case ACTIVITY_RESULT_CODE_EXIT:
				setResult(ACTIVITY_RESULT_CODE_EXIT);
				finish();
				break;
			case ACTIVITY_RESULT_CODE_GO_INDEX:
				setResult(ACTIVITY_RESULT_CODE_GO_INDEX);
				finish();
				break;
			case ACTIVITY_RESULT_CODE_USER_CHANGED:
				setResult(ACTIVITY_RESULT_CODE_USER_CHANGED);
				finish();
				break;
			default:
				break;
			}
			break;
		// Request 9 is the query form, and result 1 brings a new filter. isQuery makes the next
		// scroll-mode load drop the records gathered so far, and page restarts at 1.
		case 9:
			switch (resultCode) {
			case 1:
				isQuery = true;
				queryFilter = (ArrayList)data.getExtras().get("queryFilter");
				page = 1;
				refreshActivity();
				break;
			}
			break;
		}
	}

	@Override
	public void backAndRefreshActivity() {
		refreshActivity();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes without setting a result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * For each record and each layout field, a field whose type starts with 'S' and whose data
	 * holds an "fi" list has its first file downloaded as a preview. The size comes from the
	 * data's style width and height, or 55 by 55 by default. One download thread starts per such
	 * image. In scroll mode recordList holds every page loaded so far, so each load also requests
	 * previews for earlier pages.
	 */
	private void getAdvancedListPreviews() {
		List<Map<String, Object>> listFields = (List<Map<String, Object>>) listLayout.get("item");
		for (int i = 0; i < recordList.size(); i ++) {
			// 得到记录
			Map<String, Object> record = recordList.get(i);
			String key = (String) record.get("key");
			Map<String,Map> dataList = (Map<String,Map>)  record.get("data");
			for (int j = 0; j< listFields.size();j ++) {
				Map<String,Object> listField = listFields.get(j);
				String fieldType = FieldUtil.getFieldType(listField);
				String fieldName = FieldUtil.getFieldName(listField);
				if (dataList.containsKey(fieldName)) {
					Map<String, Object> data = dataList.get(fieldName);
					// fieldType must be non-empty, since its first character is read.
					if (fieldType.charAt(0) == 'S' && data.get("fi") != null) {
						Map<String,Object> fileInfo = ((List <Map<String,Object>>)data.get("fi")).get(0);
						String lcn = (String) fileInfo.get("lcn");
						String fname= (String) fileInfo.get("fname");
						int imgW = 55;
						int imgH = 55;
							//取得缩略图大小
						if ( data.get("style") != null) {
							Map<String, String> style = (Map<String, String>) data.get("style");
							// When a style is present it must hold both "width" and "height" as
							// integers, or parseInt throws.
							imgW = Integer.parseInt(style.get("width"));
							imgH = Integer.parseInt(style.get("height"));						
						}
						getImagePreView("download", "", fname, lcn, imgW, imgH, key);
					}
				}
			}
		}
	}
	
	/**
	 * Shows a progress dialog and asks the server for page `page` of dataObjectName and layoutName
	 * under queryFilter. Page turns, scroll loads, query results and back-refreshes all come
	 * through here. The callback replaces or extends the records, pushes them into the adapter,
	 * updates the page fields and, on the first success only, builds the buttons.
	 */
	@Override
	public void refreshActivity() {
		try {
			MClientProgressDialog.show(this, "正在处理", false, null);
			MServerDAO.getInstance().getListDataAsync(dataObjectName, layoutName, queryFilter, page, new DAOAsyncListener() {
				@Override
				public void onSuccess(DAOReturnObject returnObject) {
					if (recordList == null) {
						recordList = new ArrayList<Map<String, Object>>();
					}
					// 滚动列表，记录逐页追加
					if(isScrollList == true) {
						// 查询后为全新结果，因此不应叠加
						if (isQuery == true) {
							recordList.clear();
							isQuery = false;
						}
						// In scroll mode the new page's "rl" is appended to recordList, and
						// listData's "rl" is replaced by the accumulated list, so item taps see
						// every loaded record. Preview bitmaps of earlier pages are kept.
						if (listData != null) {
							List<Map<String, Object>> newRecordList = new ArrayList<Map<String, Object>>();
							listData = (Map<String, Object>)returnObject.getReturnObject();							
							if ((List<Map<String, Object>>) listData.get("rl") != null) {
								newRecordList = (List<Map<String, Object>>) listData.get("rl");
							}
							for (int i = 0; i < newRecordList.size(); i++) {
								recordList.add(newRecordList.get(i));
							}
							listData.put("rl", recordList);
						} else {
							listData = (Map<String, Object>)returnObject.getReturnObject();	
							if ((List<Map<String, Object>>) listData.get("rl") != null) {
								recordList =(List<Map<String, Object>>) listData.get("rl");
							}
							
							previewBms.clear();
						}
					} else {
						// In page mode the previous list is emptied and swapped for the new page's
						// "rl"; if the response has none, recordList stays the emptied list.
						// Cached previews are forgotten, and the new page's images are downloaded
						// again.
						recordList.clear();
						listData = (Map<String, Object>)returnObject.getReturnObject();	
						if ((List<Map<String, Object>>) listData.get("rl") != null) {
							recordList =(List<Map<String, Object>>) listData.get("rl");
						}	
						previewBms.clear();
					}
					if (isAdvancedList.equals("1")) {
						// 如果是高级列表，检查是否有图片等，取得列表元素
						getAdvancedListPreviews();
						if(isScrollList == true) {
							// Same unwrapping as in the preview handler: footer views put the
							// adapter inside a HeaderViewListAdapter.
							if (listView.getFooterViewsCount() > 0) {
								HeaderViewListAdapter headerViewListAdapter =  (HeaderViewListAdapter) listView.getAdapter();
								MClientAdvancedListAdapter adapter = (MClientAdvancedListAdapter) headerViewListAdapter.getWrappedAdapter();
								adapter.setRecordList(recordList);
					        	adapter.notifyDataSetChanged();
							} else {
								MClientAdvancedListAdapter adapter = (MClientAdvancedListAdapter) listView.getAdapter();
								adapter.setRecordList(recordList);
					        	adapter.notifyDataSetChanged();
							}
						} else {
							MClientAdvancedListAdapter adapter = (MClientAdvancedListAdapter) listView.getAdapter();
							adapter.setRecordList(recordList);
				        	adapter.notifyDataSetChanged();
						}
					} else {
						// 普通的列表
						if(isScrollList == true) {
							if (listView.getFooterViewsCount() > 0) {
								HeaderViewListAdapter headerViewListAdapter =  (HeaderViewListAdapter) listView.getAdapter();
								MClientListAdapter adapter = (MClientListAdapter) headerViewListAdapter.getWrappedAdapter();
								adapter.setRecordList(recordList);
					        	adapter.notifyDataSetChanged();
							} else {
								MClientListAdapter adapter = (MClientListAdapter) listView.getAdapter();
								adapter.setRecordList((List<Map<String, Object>>)listData.get("rl"));
					        	adapter.notifyDataSetChanged();
							}						
						} else {
							MClientListAdapter adapter = (MClientListAdapter) listView.getAdapter();
							adapter.setRecordList((List<Map<String, Object>>)listData.get("rl"));
				        	adapter.notifyDataSetChanged();
						}
					}

					// A missing "tp" becomes the text "null". The total shown is "/1" when "tp" is
					// 0 and "/7" when it is 7.
					String tp = String.valueOf(listData.get("tp"));
					
					//设置当前页码
					EditText pageNumText = (EditText)ActivityList.this.findViewById(1005);
					pageNumText.setText(String.valueOf(page)); 
					pageNumText.clearFocus();
					
					//设置总页码
					TextView textView = (TextView)ActivityList.this.findViewById(1004);
					textView.setText("/" + (tp.equals("0") ? "1":tp));

		    		MClientProgressDialog.dismiss();
		    		// Clearing refreshing lets the scroll listener start the next load.
		    		refreshing = false;
		    		
		    		// Buttons are split only on the first success; hasPageBtn then stays true, so
		    		// later pages keep the first response's buttons. The layout's "btn" is merged
		    		// with the data's "btn". Buttons whose style has button_location "W" (in any
		    		// case) become page-button rows; all others go to the options menu.
		    		if (!hasPageBtn) {
						// 合并界面按钮及数据按钮
						List<Map<String, Object>> cfgButtons = (List<Map<String, Object>>) listLayout.get("btn");
						List<Map<String, Object>> dataButtons = (List<Map<String, Object>>) listData.get("btn");
						List<Map<String, Object>> listButtons = UICreator.collateMenuButtons(cfgButtons, dataButtons);
						for (Map<String,Object> btnField : listButtons) {
							if (btnField.get("style") != null) {
								HashMap<String,String> style = (HashMap<String,String>) btnField.get("style");
								if ("W".equalsIgnoreCase(style.get("button_location"))) {
									listPageButtons.add(btnField);
								} else {
									listMenuButtons.add(btnField);
								}
							} else {
								listMenuButtons.add(btnField);
							}
						}
						createListFormButton();
						hasPageBtn = true;
						//如果在列表数据中配置了csty，就设置标题
						if( listData.containsKey("csty")){						
							Map<String,Object> csty = (Map<String,Object>)listData.get("csty");
							if( csty.containsKey("label")){
								UICreator.setTitleView(ActivityList.this,(String)csty.get("label") , true, null, null);
							}
						}
					}
				}

				@Override
				public void onError(DAOReturnObject returnObject) {
		    		MClientProgressDialog.dismiss();
		    		// A failed scroll load gives its page back, so the next scroll asks for it again.
		    		if (refreshing) {
		    			refreshing = false;
		    			page--;
		    		}
		    		// Return code 3 ends the screen with ACTIVITY_RESULT_CODE_LOGOUT once the
		    		// alert is closed; for other codes, closing the alert does nothing more.
		    		int returnCode = returnObject.getReturnCode();
		    		new AlertDialog.Builder(ActivityList.this)
						.setTitle(R.string.alert_info)
						.setMessage(returnObject.getReturnMessage())
						.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int whichButton) {
								if (returnCode == 3) {
									ActivityList.this.setResult(ACTIVITY_RESULT_CODE_LOGOUT);
									ActivityList.this.finish();
								}
							}
						})
						.show();
				}

				@Override
				public void setProgressMessage(String message) {
					MClientProgressDialog.setMessage(message);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// An exception while starting the request shows its text, and closing the alert
			// finishes the activity.
			new AlertDialog.Builder(this)
			   .setTitle(R.string.alert_info)
			   .setMessage(e.toString())
			   .setNeutralButton("关闭", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int whichButton) {
						ActivityList.this.finish();
					}
			   })
			   .show();	
		}
	}

	@Override
	public void replaceAndGoActivity(Map url) {
		// Runs the URL action from this screen with an empty parameter map.
		UrlAction.doAction(this, url, new HashMap());
	}		
	
}
