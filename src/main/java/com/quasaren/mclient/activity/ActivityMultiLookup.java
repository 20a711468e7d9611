/*
 * Shows a multi-select lookup screen backed by server data. It reads the object name, list layout,
 * filter, prior selection and start page from the launching intent, then builds one of two lists:
 * an "advanced" list that appends each next page as the user scrolls to the bottom, or a paged
 * list with previous, next and jump controls. Every page is fetched by refreshActivity through
 * MServerDAO, and its callback replaces listData ("tp" total pages, "rl" row list) and pushes the
 * rows into the list adapter. The selection lives in idList and labelList, which the title bar's
 * confirm button joins with commas and returns as the activity result along with lookUpField.
 */
package com.quasaren.mclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentaza.mclient.activity.adapter.MClientAdvancedCheckBoxListAdapter;
import com.rentaza.mclient.activity.adapter.MClientCheckBoxListAdapter;
import com.rentaza.mclient.common.FieldUtil;
import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.common.UICreator;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;
import com.quasaren.mclient.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityMultiLookup extends ActivityBase{
	
	//日志TAG
	private static final String TAG = "ActivityMultiLookup";
	//对象名称
	private String dataObjectName;
	//列表布局
	private Map<String,Object> listLayout;
	//过滤条件
	private List queryFilter;
	//当前页码
	private int page;
	//查询的一些基础信息
	private Map<String,Object> listData = new HashMap<String,Object>();
	//起始字段下标
	private int startFieldIndex = 0;
	
	/**
	 * Comma-separated ids and labels already chosen, passed in by the caller; onCreate calls split
	 * on both, so both extras must be present.
	 */
	private String selectedId;
	private String selectedLabel;
	
	//记录是否采用高级列表
	private String isAdvancedList = "0";
	//高级列表数据
	private List<Map<String,Object>> recordList;
	//正在刷新标识符
	private boolean refreshing = false; 
	/**
	 * Replaced in onCreate by the list for the chosen mode; refreshActivity's callback casts its
	 * adapter to the adapter class matching isAdvancedList, so the two must stay in step.
	 */
	private ListView listView;
	
	/**
	 * Taken from the extras and handed back unchanged in the result intent.
	 */
	private List<Map> lookUpField= new ArrayList<Map>();
	
	public List<String> getIdList() {
		return idList;
	}

	public void setIdList(List<String> idList) {
		this.idList = idList;
	}

	public List<String> getLabelList() {
		return labelList;
	}

	public void setLabelList(List<String> labelList) {
		this.labelList = labelList;
	}

	/**
	 * Hold the current selection as ids and display labels; initialised at declaration so the
	 * getters never return null, even before onCreate.
	 */
	private List<String> idList = new ArrayList<String>();
	private List<String> labelList = new ArrayList<String>();

	public String getDataObjectName() {
		return dataObjectName;
	}

	public void setDataObjectName(String dataObjectName) {
		this.dataObjectName = dataObjectName;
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

	public void setPage(int page) {
		this.page = page;
	}

	public int getStartFieldIndex() {
		return startFieldIndex;
	}

	public void setStartFieldIndex(int startFieldIndex) {
		this.startFieldIndex = startFieldIndex;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// 设置无标题
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			//获取传递的参数
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// 初始化请求数据
				dataObjectName = extras.getString("dataObjectName");
				// listLayout must provide "lbl" (the title), "item" (the column definitions given
				// to the adapters) and "layout" (the layout name sent with every query).
				listLayout = (Map<String,Object>)extras.get("listLayout");
				queryFilter = (List)extras.get("queryFilter");
				selectedId = extras.getString("selectedId");
				selectedLabel = extras.getString("selectedLabel");
				// getInt yields 0 when the "page" extra is absent.
				page = extras.getInt("page");
				lookUpField = (List)extras.get("lookUpField");
			}
			String title = "";
			if (listLayout != null) {
				title = (String) listLayout.get("lbl");
				//判断是否采用高级列表
				isAdvancedList = FieldUtil.isAdvancedList(listLayout);
			}
			//创建相关容器
			ScrollView scrollView = new ScrollView(this);
			listView = new ListView(this);
			// Empty pieces are dropped, so "a,,b" gives idList ["a","b"] and an empty selectedId
			// gives an empty list.
			String[] ids = selectedId.split(",");
			for(String id:ids){
				if(!id.equals("") && id!=null){
					idList.add(id);
				}
			}
			
			// Skipped when empty because "".split(",") returns one empty element, which would add
			// a blank label.
			if(!selectedLabel.equals("")){
				String[] labels = selectedLabel.split(",");
				for(String label:labels){
					labelList.add(label);
				}
			}
			//RelativeLayout
			RelativeLayout rl = new RelativeLayout(this);
			// The list area takes the screen height minus a fixed 120 pixels.
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, // 列表区域框的宽度
					MClientFunction.getHeightPixels() - 120 // 高度
			);
			
			
			lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			//如果是高级列表则使用LinearLayout
			if(isAdvancedList.equals("1")){
				recordList = new ArrayList<Map<String,Object>>();
				// listData is still the empty map from its initialiser here, so recordList starts
				// empty and rows arrive only through refreshActivity.
				if((List)listData.get("rl") !=null ){
					recordList = (List)listData.get("rl");
				}
				boolean isSubTitle = FieldUtil.getCstyForColumn_Label(listLayout);
				listView = UICreator.createAdListView(this,
						new MClientAdvancedCheckBoxListAdapter(this, recordList, (List) listLayout.get("item"),isSubTitle), null, null);
				listView.setAdapter(new MClientAdvancedCheckBoxListAdapter(this, recordList, (List) listLayout.get("item"),isSubTitle));
				//再绑定滚动监听事件
				listView.setOnScrollListener(new AbsListView.OnScrollListener(){
					// Loads the next page once the last row becomes visible and "tp" says more
					// pages exist; refreshing is set before page is incremented so repeated scroll
					// events start no second load until the callback clears it. Example: tp=3,
					// page=1, 10 rows, first visible 5 plus 5 visible equals 10, so page becomes 2
					// and refreshActivity runs.
					public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount){
						//判断是否滚到最后一行
						if(listData.get("tp")!=null && !refreshing){
							int totalPage = (Integer)listData.get("tp");
							if(totalPage>page && firstVisibleItem+visibleItemCount == totalItemCount){
								refreshing = true;
								page++;
								refreshActivity();
							}
						}
					}
					
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}});
				
				LinearLayout linealayout = new LinearLayout(this);
				LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, // 列表区域框的宽度
						LayoutParams.WRAP_CONTENT // 高度
				);
				linealayout.addView(listView,lp3);
				lp3.setMargins(10, 10, 10, 0);
				// Id 1000 is also given to the list container in paged mode.
				linealayout.setId(1000);
				rl.addView(linealayout, lp2);
			}else{
				//创建翻页区域
				//添加一个可获取焦点的隐藏视图
				RelativeLayout turnPageLayout = new RelativeLayout(this);
				// A focusable view of no size, added first so the screen has a focus holder other
				// than the page number field.
				LinearLayout tempView = new LinearLayout(this);
				tempView.setFocusable(true);
				tempView.setFocusableInTouchMode(true);
				RelativeLayout.LayoutParams temp = new RelativeLayout.LayoutParams(0,0);
				turnPageLayout.addView(tempView);
				
				RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, // 列表区域框的宽度
						LayoutParams.WRAP_CONTENT // 高度
				);
				
				lp1.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
				turnPageLayout.setId(777);
				turnPageLayout.setLayoutParams(lp1);
				//创建“上翻”按钮
				Button previousPage = UICreator.createPageTurningButton(this, 1001, "上页");
				RelativeLayout.LayoutParams lp21 = new RelativeLayout.LayoutParams(
						MClientFunction.dip2px(this,60), MClientFunction.dip2px(this,35));
				lp21.setMargins(10, 5, 5, 5);
				lp21.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
				turnPageLayout.addView(previousPage, lp21);
				View.OnClickListener previousButtonOnClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MClientFunction.notifyClicked(ActivityMultiLookup.this);
						goPreviousPage();
					}
				};
				previousPage.setOnClickListener(previousButtonOnClickListener);
				//创建“下翻”按钮
				Button nextPage = UICreator.createPageTurningButton(this, 1002, "下页");
				RelativeLayout.LayoutParams lp22 = new RelativeLayout.LayoutParams(
						MClientFunction.dip2px(this,60), MClientFunction.dip2px(this,35));
				lp22.setMargins(5, 5, 5, 5);
				lp22.addRule(RelativeLayout.RIGHT_OF,1001);
				turnPageLayout.addView(nextPage, lp22);
				View.OnClickListener nextButtonOnClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MClientFunction.notifyClicked(ActivityMultiLookup.this);
						goNextPage();
					}
				};
				nextPage.setOnClickListener(nextButtonOnClickListener);
				//创建“跳转”按钮
				Button jumpPage = UICreator.createPageTurningButton(this, 1003, "跳转");
				RelativeLayout.LayoutParams lp23 = new RelativeLayout.LayoutParams(
						MClientFunction.dip2px(this,60), MClientFunction.dip2px(this,35));
				lp23.setMargins(0, 5, 10, 5);
				lp23.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
				turnPageLayout.addView(jumpPage, lp23);
				View.OnClickListener jumpButtonOnClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MClientFunction.notifyClicked(ActivityMultiLookup.this);
						//隐藏软键盘后读取页码并跳转
						EditText currentPageText = (EditText)findViewById(1005);
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(currentPageText.getWindowToken(), 0);
						String jumpPageText = currentPageText.getText().toString();
						goJumpPage(jumpPageText);
						
					}
				};
				jumpPage.setOnClickListener(jumpButtonOnClickListener);
				//创建总页次
				TextView totalPageText = UICreator.createTotalPageText(this, 1004);
				RelativeLayout.LayoutParams lp24 = new RelativeLayout.LayoutParams(
						MClientFunction.dip2px(this,50), MClientFunction.dip2px(this,35));
				lp24.setMargins(0, 5, 0, 5);
				lp24.addRule(RelativeLayout.LEFT_OF,1003);
				turnPageLayout.addView(totalPageText, lp24);
				
				//创建含有页次信息的text框
				EditText currentPageText = UICreator.createCurrentPageText(this);
				RelativeLayout.LayoutParams lp25 = new RelativeLayout.LayoutParams(
						MClientFunction.dip2px(this,40), MClientFunction.dip2px(this,40));
				lp25.setMargins(5, 5, 0, 5);
				lp25.addRule(RelativeLayout.LEFT_OF,1004);
				turnPageLayout.addView(currentPageText, lp25);
				
				//把翻页区域添加到主RelativeLayout的底部
				RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, // 列表区域框的宽度
						LayoutParams.WRAP_CONTENT // 高度
				);
				lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
				
				rl.addView(turnPageLayout, lp3);
				
				
				//创建列表
				listView = UICreator.createListView(this,new MClientCheckBoxListAdapter(this, (List) listData.get("rl"), (List) listLayout.get("item")),null);
				// Wrapping the list in a HorizontalScrollView lets wide rows scroll sideways.
				HorizontalScrollView scrollView1 = new HorizontalScrollView(this);
				scrollView1.addView(listView);
				scrollView1.setId(1000);
				//设置列表容器的格式
				RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, // 列表区域框的宽度
						LayoutParams.FILL_PARENT // 高度
				);
				
				// ABOVE 777 stops the list at the top edge of the paging bar.
				lp4.addRule(RelativeLayout.ABOVE, 777);
				lp4.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp4.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				rl.addView(scrollView1,lp4);
			}
			//设置列表容器的格式
			LinearLayout linealayout = new LinearLayout(this);
			// The title bar goes above the content.
			linealayout.setOrientation(LinearLayout.VERTICAL);
			
			// The title bar view is added before rl in a vertical layout, so it sits above the
			// list.
			LayoutInflater inflate = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout titleView = (RelativeLayout) inflate.inflate(R.layout.title, null);
			LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			linealayout.addView(titleView, lp5);
			linealayout.addView(rl);
			
			//创建完成后加入容器中
			setContentView(linealayout);
			
			//监听标题栏按钮
			View.OnClickListener titlebuttonOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MClientFunction.notifyClicked(ActivityMultiLookup.this);
					//发送响应的Activity Result
					String keys = "";
					// Builds ",a,b" and then drops the first character, giving "a,b"; an empty
					// list leaves "" because substring runs only when something was added.
					for(int i=0;i<getIdList().size();i++){
						keys = keys + "," + getIdList().get(i);
					}
					if(keys.length()>0){
						keys = keys.substring(1);
					}
					
					String labels = "";
					for(int i=0;i<getLabelList().size();i++){
						labels = labels + "," + getLabelList().get(i);
					}
					if(labels.length()>0){
						labels = labels.substring(1);
					}
					Intent intent = new Intent();
					intent.putExtra("key", keys);
					intent.putExtra("description", labels);
					// Sent back as an ArrayList so it can travel as a Serializable extra.
					intent.putExtra("lookUpField", (ArrayList)lookUpField);
			        setResult(Activity.RESULT_OK, intent);
					finish();
				}
			};
			//设置标题栏及确定按钮
			UICreator.setTitleView(this, title, true,"确定",titlebuttonOnClickListener);
			//加载业务数据
			refreshActivity();
			
		}catch (Exception e) {
			// Any failure while building the screen is shown in a dialog whose close button
			// finishes the activity.
			e.printStackTrace();
			new AlertDialog.Builder(this).setTitle("错误信息")
					.setMessage(e.toString())
					.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {
							finish();
						}}).show();
		}
		
	}	
	
	
	/**
	 * 前翻
	 */
	protected void goPreviousPage() {
		
		// At page 1 or below the page stays put and a toast is shown; otherwise the page drops by
		// one and is reloaded.
		if(page<=1){//判断本页数减去1是否大0，
			Toast toast = Toast.makeText(getApplicationContext(), "已到第一页,不能前翻!", Toast.LENGTH_LONG);
			toast.show();
		} else {
			page = --page;
			refreshActivity();
		}
	}
	
	
	/**
	 * 后翻
	 */
	protected void goNextPage() {
		
		// Stays 0 until a load has succeeded, so before that every next-page request reaches the
		// last-page toast.
		int totalPage = 0;
		if(listData!=null && listData.get("tp")!=null){
			totalPage = (Integer)listData.get("tp");
		}
		if(page>=totalPage){//判断是否已是最后一页
			Toast toast = Toast.makeText(getApplicationContext(), "已到最后一页,不能后翻!", Toast.LENGTH_LONG);
			toast.show();
		} else {
			page = ++page;
			refreshActivity();
		}
	}
	
	
	/**
	 * 跳转
	 */
	protected void goJumpPage(String jumpPageText) {
		//判断输入页码框的数字是否为正整数
		String tempStr = jumpPageText.trim();
		//如果用户没有输入页码编号
		if(tempStr.equals("") || tempStr==null ){
			tempStr = String.valueOf(this.page);
		}
		// Accepts digits only, so "12a" or "-3" is rejected with a toast, while "007" passes and
		// parses to 7.
		for(int i = 0; i < tempStr.length(); i++) {
			if(!Character.isDigit(tempStr.charAt(i))) {
				Toast toast = Toast.makeText(getApplicationContext(), "页码格式错误!", Toast.LENGTH_LONG);
				toast.show();
				return;
			}
		}
		int jumpPage = 0;
		try {
			jumpPage = Integer.parseInt(tempStr);
		} catch (NumberFormatException e) {
			// Too many digits for an int: left at 0, the page does not exist.
		}
		int totalPage =0;
		if(listData!=null && listData.get("tp")!=null){
			totalPage = (Integer)listData.get("tp");
		}
		// Valid pages run from 1 to tp; with tp=5, input "6" or "0" shows a toast and leaves page
		// unchanged.
		if((jumpPage>totalPage||jumpPage<1)) {
			Toast toast = Toast.makeText(getApplicationContext(), "指定页不存在!", Toast.LENGTH_LONG);
			toast.show();
		} else {
			page = jumpPage;
			refreshActivity();
		}
	}
	
	
	/**
	 * Shows a progress dialog and asks the server for page number page of dataObjectName with the
	 * layout name and filter; the result arrives in the listener on success or error. Must run
	 * after onCreate has built the views, since the callback reads the adapter and views 1004 and
	 * 1005.
	 */
	public void refreshActivity(){
		try{
			//开始初始化
			MClientProgressDialog.show(this, "数据初始化", false, null);
			// 客户端发送的查询
			MServerDAO.getInstance().getListDataAsync(
					dataObjectName, // 查询对象的名字
					(String) listLayout.get("layout"), // 列表布局名
					queryFilter, // 关于前台传至过来的相关过滤条件规则
					page, // 查询数据的第几页
					new DAOAsyncListener() {
						public void onSuccess(DAOReturnObject statusObject) {
							listData = (Map<String, Object>) statusObject.getReturnObject();
							// Advanced mode appends the new rows to recordList so earlier pages
							// stay visible; paged mode replaces the adapter's rows with this
							// page's rows.
							if(isAdvancedList.equals("1")){
								if(recordList == null){
									recordList = new ArrayList<Map<String, Object>>();
								}
								List<Map<String, Object>> tempList = null;
								if((List)listData.get("rl") !=null){
									tempList = (List)listData.get("rl");
								}
								if(tempList!=null){
									for(int i=0;i<tempList.size();i++){
										recordList.add(tempList.get(i));
									}
								}
								
								MClientAdvancedCheckBoxListAdapter tempAdapter = (MClientAdvancedCheckBoxListAdapter)listView.getAdapter();
								tempAdapter.setRecordList(recordList);
								tempAdapter.notifyDataSetChanged();
								
							}else{
								
								MClientCheckBoxListAdapter tempAdapter = (MClientCheckBoxListAdapter)listView.getAdapter();
								//把记录集合返回的查询信息转到adapter
								tempAdapter.setRecordList((List<Map<String, Object>>)listData.get("rl"));
								tempAdapter.notifyDataSetChanged();
								//把页次信息写到含有页次信息的text框中
								EditText currentPageText = (EditText)findViewById(1005);
								// Writes the current page into the page field and, below, "/" plus
								// tp into the total label, e.g. page 2 of 7 shows "2" and "/7".
								currentPageText.setText(String.valueOf(page));
								currentPageText.clearFocus();
				
								//把总页次信息写到totalPageText中
								TextView totalPageText = (TextView)findViewById(1004);
								totalPageText.setText("/" + String.valueOf(listData.get("tp")));
							}
							//结束进度提示框
							MClientProgressDialog.dismiss();
							// Cleared only after the rows are in, so onScroll can start the next
							// load.
							refreshing = false;
						}
						
						public void onError(DAOReturnObject statusObject) {
							MClientProgressDialog.dismiss();
							// A failed scroll load gives its page back, so the next scroll asks for it again.
							if(refreshing){
								refreshing = false;
								page--;
							}
							// Kept final so the dialog's close handler can test it; code 3
							// finishes the activity with the logout result code, while other codes
							// leave the screen open.
							final int returnCode = statusObject.getReturnCode();
							new AlertDialog.Builder(ActivityMultiLookup.this)
							.setTitle(R.string.alert_info)
							.setMessage(statusObject.getReturnMessage())
							.setNeutralButton("关闭", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dlg, int sumthin) {
									if(returnCode == 3){
										ActivityMultiLookup.this.setResult(ActivityNavigationInterface.ACTIVITY_RESULT_CODE_LOGOUT);
										finish();
									}
								}
							}).show();
						}
						// Passes progress text from the DAO on to the open progress dialog.
						public void setProgressMessage(String message) {
							MClientProgressDialog.setMessage(message);
						}
				});
		}catch (Exception e) {
			// A failure while starting the request shows its message and finishes the activity
			// when the dialog is closed.
			e.printStackTrace();
			new AlertDialog.Builder(this)
			.setTitle(R.string.alert_info)
			.setMessage(e.toString())
			.setNeutralButton("关闭", new DialogInterface.OnClickListener()  {
				public void onClick(DialogInterface dlg, int sumthin) {
					finish();
			}}).show();
		}
	}

	
	/**
	 * Returns the lookUpField list read from the extras in onCreate.
	 */
	public List<Map> getLookUpField() {
		return lookUpField;
	}

	public void setLookUpField(List<Map> lookUpField) {
		this.lookUpField = lookUpField;
	}
}
