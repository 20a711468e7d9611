/*
 * Shows a paged pick list for a data object and hands the chosen row back to the activity that
 * started it. onCreate reads the object name, list layout, filter and starting page from the
 * intent, builds either an advanced or a plain list plus a row of paging controls, then calls
 * refreshActivity to load data. refreshActivity fetches one page asynchronously through MServerDAO
 * and, on success, swaps the records into the existing adapter and updates the page fields; the
 * three paging methods only change page and call it again. listData holds the last server reply,
 * and its "tp" entry bounds every page change.
 */
package com.quasaren.mclient.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentaza.mclient.activity.adapter.MClientAdvancedListAdapter;
import com.rentaza.mclient.activity.adapter.MClientListAdapter;
import com.rentaza.mclient.common.FieldUtil;
import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.common.UICreator;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityLookup extends ActivityBase{

	private String dataObjectName; 	//dataObject名称
	/**
	 * Keys read from it here: "lbl" for the screen title, "item" for the column definitions given
	 * to the adapters, and "layout" passed to the server call.
	 */
	private Map<String, Object> listLayout;	//元数据ListLayout
	private List queryFilter; //查询条件
	/**
	 * One-based page number sent to the server; the paging methods keep it between 1 and the "tp"
	 * total from listData. Bundle.getInt yields 0 when the extra is absent.
	 */
	private int page;  //页码
	
	/**
	 * Last server reply: "rl" holds the record list and "tp" the total page count. It starts
	 * empty, so the first layout builds the list with no records and paging forward is blocked
	 * until a reply arrives.
	 */
	private Map<String,Object> listData =new HashMap(); //列表数据
	/**
	 * Rebuilt by UICreator in onCreate; refreshActivity reads its adapter back and casts it to the
	 * type chosen there.
	 */
	private ListView listView;
	private int startFieldIndex = 0;	//字段开始项
	
	/**
	 * "1" selects the advanced adapter; "0" makes the first row of the plain list unselectable. It
	 * is set once in onCreate and must not change afterwards, because refreshActivity casts the
	 * adapter according to it.
	 */
	private String isAdvancedList = "0";
		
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
		
        try{
        	//隐藏状态条TITLE显示
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        	//接受父窗口传值
    		Bundle extras = getIntent().getExtras();//获取传值信息
    		// Without extras the fields stay null, and building the list below fails on
    		// listLayout, which lands in the catch that shows the error and closes the screen.
    		if (extras != null) {
    			dataObjectName = extras.getString("dataObjectName");
    			listLayout = (Map<String, Object>) extras.get("listLayout");
    			queryFilter = (List) extras.get("queryFilter");
    			page = extras.getInt("page");
    		}
    		//画面标题
    		String title = "";
    		if(listLayout != null){
    			title = (String)listLayout.get("lbl");
    			isAdvancedList = FieldUtil.isAdvancedList(listLayout);
    		}
        	ScrollView sv = new ScrollView(this);
        	
        	listView = new ListView(this);  
        	
			//列表画面事件定义
	    	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					MClientFunction.notifyClicked(ActivityLookup.this);
					
					// In the plain list row 0 is ignored, so nothing is returned and the screen
					// stays open; advanced lists treat every row as a record. For a picked row the
					// map's "key" and "desc" entries become the key and description extras.
					if(!(isAdvancedList.equals("0") && position == 0)){
						Map<String,Object> record	= (Map<String,Object>)parent.getItemAtPosition(position);
						String key			= (String)record.get("key");
						String description	= (String)record.get("desc");
						Intent intent = new Intent();
						intent.putExtra("key", key);
						intent.putExtra("description", description);
						intent.putExtra("recordData", (HashMap<String,Object>)record.get("data") ==null ? new HashMap<String,Object>():(HashMap<String,Object>)record.get("data"));
						
						// The caller receives key, description and recordData, and recordData is
						// an empty map when the row has no "data".
						setResult(RESULT_OK,intent); 
						
						// Finishing right after setResult delivers the result to the caller's
						// onActivityResult.
						finish();
					}
				}
	        };
	        
	        /**画面布局**/
	        RelativeLayout currentRL = new RelativeLayout(ActivityLookup.this);
			
			//主体列表布局
			RelativeLayout.LayoutParams listparams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					MClientFunction.getHeightPixels()-MClientFunction.dip2px(ActivityLookup.this, 110));
			// The list takes the screen height minus 110 dip, leaving room for the title bar and
			// the paging row; id 1000 on its container is the anchor every paging control is
			// positioned against.
			listparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			listparams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        	
        	// Advanced mode wraps the list in a LinearLayout with margins; the plain list goes
        	// into a HorizontalScrollView so wide rows can scroll sideways. Both containers get id
        	// 1000.
        	if(isAdvancedList.equals("1")){
        		List<Map<String,Object>> recordList = new ArrayList<Map<String,Object>>();
        		// listData is still the empty initial map here, so the advanced adapter starts
        		// with an empty list.
        		if(listData.get("rl")!=null){
        			recordList = (List<Map<String,Object>>)listData.get("rl");
        		}
        		boolean cstyForColumn_Label = FieldUtil.getCstyForColumn_Label(listLayout);
        		listView = UICreator.createAdListView(ActivityLookup.this, new MClientAdvancedListAdapter(ActivityLookup.this, 
        				recordList,(List<Map<String,Object>>)listLayout.get("item"),cstyForColumn_Label),itemClickListener,null);
				//列表内容布局
	        	LinearLayout listllList = new LinearLayout(ActivityLookup.this);
	        	LinearLayout.LayoutParams listllparams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
	        	listllList.addView(listView, listllparams);
	        	listllparams.setMargins(10, 10, 10, 0);
	        	listllList.setId(1000);
	        	currentRL.addView(listllList,listparams);
        	}else{
        		// Here "rl" is passed as-is, which is null at this point; refreshActivity later
        		// sets the real list on this same adapter.
        		listView = UICreator.createListView(ActivityLookup.this, 
        				new MClientListAdapter(ActivityLookup.this, (List<Map<String,Object>>)listData.get("rl"),
        						(List<Map<String,Object>>)listLayout.get("item"),false),itemClickListener);
	        	HorizontalScrollView sv1 = new HorizontalScrollView(this);
	        	sv1.addView(listView);
	        	sv1.setId(1000);
	        	currentRL.addView(sv1,listparams);
        	
        	}
        	
        	/**功能按钮定义**/
			//上一页按钮
			Button preButton = UICreator.createPageTurningButton(ActivityLookup.this, 1001,"上页");
			// Paging row layout: previous sits under the list's left edge, next to its right
			// (1001), jump under the right edge, the total text (1004) left of jump and the page
			// field left of that, so the row reads previous, next, page, /total, jump.
			RelativeLayout.LayoutParams preParams = new RelativeLayout.LayoutParams(
        			MClientFunction.dip2px(ActivityLookup.this, 60),MClientFunction.dip2px(ActivityLookup.this, 35));
			preParams.setMargins(10, 5, 5, 5); 
        	preParams.addRule(RelativeLayout.BELOW,1000);
        	preParams.addRule(RelativeLayout.ALIGN_LEFT,1000);
        	currentRL.addView(preButton,preParams);
			//事件定义
			View.OnClickListener preButtonOnClickListener = new View.OnClickListener(){
				public void onClick(View v){
	        		MClientFunction.notifyClicked(ActivityLookup.this);
	        		
	        		goPreviousPage();
				}
	        };
	        preButton.setOnClickListener(preButtonOnClickListener);
			//下一页按钮
			Button nextButton = UICreator.createPageTurningButton(ActivityLookup.this, 1002,"下页");
			RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(
        			MClientFunction.dip2px(ActivityLookup.this, 60),MClientFunction.dip2px(ActivityLookup.this, 35));
			nextParams.setMargins(5, 5, 5, 5); 
        	nextParams.addRule(RelativeLayout.BELOW,1000);
        	nextParams.addRule(RelativeLayout.RIGHT_OF,1001);
        	currentRL.addView(nextButton, nextParams);
			//事件定义
			View.OnClickListener nextButtonOnClickListener = new View.OnClickListener(){
				public void onClick(View v){
	        		MClientFunction.notifyClicked(ActivityLookup.this);
	        		
	        		goNextPage();
				}
	        };
	        nextButton.setOnClickListener(nextButtonOnClickListener);
	        //跳转按钮
			Button jumpButton = UICreator.createPageTurningButton(ActivityLookup.this, 1003,"跳转");
			RelativeLayout.LayoutParams jumpParams = new RelativeLayout.LayoutParams(
        			MClientFunction.dip2px(ActivityLookup.this, 60),MClientFunction.dip2px(ActivityLookup.this, 35));
			jumpParams.setMargins(0, 5, 10, 5); 
        	jumpParams.addRule(RelativeLayout.BELOW,1000);
        	jumpParams.addRule(RelativeLayout.ALIGN_RIGHT,1000);
        	currentRL.addView(jumpButton, jumpParams);
			//事件定义
			View.OnClickListener jumpButtonOnClickListener = new View.OnClickListener(){
				public void onClick(View v){
	        		MClientFunction.notifyClicked(ActivityLookup.this);
	        		
	        		 // Finds the page field by id 1005, the same id refreshActivity writes the
	        		 // current page into, and hides the keyboard before the typed page is checked.
	        		 EditText currentPage = (EditText)findViewById(1005);
	                 //隐藏软键盘
	            	 InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);   
	            	 imm.hideSoftInputFromWindow(currentPage.getWindowToken(), 0); 
	            	 String jumpPage = currentPage.getText().toString();
	            	 
	            	 goJumpPage(jumpPage);
				}
	        };
	        jumpButton.setOnClickListener(jumpButtonOnClickListener);
	        //总页数
			TextView totalPageText = UICreator.createTotalPageText(ActivityLookup.this,1004);
			RelativeLayout.LayoutParams totalPageTextParams = new RelativeLayout.LayoutParams(
        			MClientFunction.dip2px(ActivityLookup.this, 50),MClientFunction.dip2px(ActivityLookup.this, 35));
			
			totalPageTextParams.setMargins(0, 5, 0, 5); 
        	totalPageTextParams.addRule(RelativeLayout.BELOW,1000);
        	totalPageTextParams.addRule(RelativeLayout.LEFT_OF,1003);
        	currentRL.addView(totalPageText, totalPageTextParams);
	        //当前页码
	        EditText currentPageText = UICreator.createCurrentPageText(ActivityLookup.this);
	        RelativeLayout.LayoutParams currentPageTextParams = new RelativeLayout.LayoutParams(
        			MClientFunction.dip2px(ActivityLookup.this, 40),MClientFunction.dip2px(ActivityLookup.this, 40));
	        currentPageTextParams.setMargins(5, 5, 0, 5); 
	        currentPageTextParams.addRule(RelativeLayout.BELOW,1000);
	        currentPageTextParams.addRule(RelativeLayout.LEFT_OF,1004);
        	currentRL.addView(currentPageText, currentPageTextParams);
        	
			//主体布局
	        LinearLayout llMainLayout = new LinearLayout(ActivityLookup.this);
			llMainLayout.setOrientation(LinearLayout.VERTICAL);
			
	    	//Android客户端画面标题
	    	LayoutInflater inflate = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	    	// Only the title layout is inflated here; its text and back-button handling are
	    	// applied by UICreator.setTitleView after setContentView.
	    	RelativeLayout titleView = (RelativeLayout)inflate.inflate(R.layout.title, null);
	    	LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
	    	llMainLayout.addView(titleView, titleParams);
			
			//添加基准布局
	    	llMainLayout.addView(currentRL);
			
			setContentView(llMainLayout);
			
			//设置画面标题：画面名称及返回按钮事件定义
			UICreator.setTitleView(ActivityLookup.this, title,true, null, null);
			//画面数据加载
			refreshActivity();
        }catch(Exception e){
			// Any failure while building the screen shows the exception text and closes the lookup
			// when the dialog button is pressed, without setting a result.
			e.printStackTrace();
			new AlertDialog.Builder(ActivityLookup.this)
	    	.setTitle("错误信息")
		    .setMessage(e.toString())
		    .setNeutralButton("关闭", 
		    	new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dlg, int sumthin) {
		    		ActivityLookup.this.finish();
		    	}
		    }).show(); 
        }
	}
	
	
	

	/**
	 * 向前翻页
	 */
	protected void goPreviousPage(){
		// Page 1 is the floor: from page 1 a toast is shown and no request is made; otherwise page
		// drops by one, e.g. 3 to 2, and the data is reloaded.
		if(page <= 1){
        	//给出提示：页码跳转失败，当前页码在第一页
        	Toast toast=Toast.makeText(ActivityLookup.this.getApplicationContext(), "已到第一页,不能前翻!", Toast.LENGTH_LONG);     		
        	toast.show();
		}else{
			page--;
			refreshActivity();
		}
	}
	
	/**
	 * 向后翻页
	 */
	protected void goNextPage(){
		// With no reply yet maxPages stays 0, so any page counts as the last. Example: page 4 with
		// "tp" 5 moves to 5 and reloads; page 5 shows the last-page toast.
		int maxPages = 0;
		if(listData != null && listData.get("tp") != null){
			maxPages = (Integer)listData.get("tp");
		}
		if(page >= maxPages){
        	//给出提示：页码跳转失败，当前页码在最后一页
        	Toast toast=Toast.makeText(ActivityLookup.this.getApplicationContext(), "已到最后一页,不能后翻!", Toast.LENGTH_LONG);     		
        	toast.show();
		}else{
			page++;
			refreshActivity();
		}
	}
	
	/**
	 * 向指定页跳转
	 */
	protected void goJumpPage(String jumpPage){
		// Blank input re-requests the current page. Every character must be a digit, so signs,
		// inner spaces and decimal points get the format toast before parsing. Example: " 3 " with
		// "tp" 5 becomes 3 and reloads; "0" or "6" passes the digit check but gets the
		// page-does-not-exist toast.
		jumpPage = jumpPage.trim();
		//页码为空表示停留在当前页码
    	if(jumpPage.equals("") || jumpPage == null){
    		jumpPage = String.valueOf(page);
    	}
    	//判断是否是数字
    	for(int i=0;i<jumpPage.length();i++){
    		char c = jumpPage.charAt(i);
    		if(!Character.isDigit(c)){
    			//给出提示：页码跳转失败，跳转目标页码不正确
            	Toast toast=Toast.makeText(ActivityLookup.this.getApplicationContext(), "页码格式错误!", Toast.LENGTH_LONG);     		
            	toast.show();
    			return;
    		}
    	}
    	int jumpPageInt = 0;
    	try{
    		jumpPageInt = Integer.parseInt(jumpPage);
    	}catch(NumberFormatException e){
    		// Too many digits for an int: left at 0, the page does not exist.
    	}
    	// The range check uses the last reply's "tp"; before any reply it is 0, so every jump is
    	// refused.
    	int maxPages = 0;
    	if(listData != null && listData.get("tp") != null){
    		maxPages = (Integer)listData.get("tp");
    	}
    	//判断输入页码是否在允许范围内
    	if(jumpPageInt <= maxPages && jumpPageInt >= 1){
    		page = jumpPageInt;
    		refreshActivity();	
    	}else{
    		//给出提示：页码跳转失败，跳转目标页码不在允许的范围内
        	Toast toast=Toast.makeText(ActivityLookup.this.getApplicationContext(), "指定页不存在!", Toast.LENGTH_LONG);     		
        	toast.show();
    	}
	}
	
	
	/**
	 * 刷新画面
	 */
	@Override
	public void refreshActivity(){
		// The progress dialog opened here is closed by onSuccess or onError; the request sends the
		// layout name from listLayout, the filter and the current page.
		try{
    		//进度条
    		MClientProgressDialog.show(ActivityLookup.this, "数据初始化", false, null);
    		
    		//调用listdata
			MServerDAO.getInstance().getListDataAsync(dataObjectName, (String)listLayout.get("layout"), queryFilter, page,  new DAOAsyncListener(){

				@Override
				public void onSuccess(DAOReturnObject returnObject) {
					// Replaces listData whole, so the "tp" used by the paging checks always comes
					// from the latest successful reply.
					listData = (Map<String, Object>)returnObject.getReturnObject();
					if(isAdvancedList.equals("1")){
		        		List<Map<String,Object>> recordList = new ArrayList<Map<String,Object>>();
		        		if(((List<Map<String,Object>>)listData.get("rl"))!=null){
		        			recordList = (List<Map<String,Object>>)listData.get("rl");
		        		}
		        		// The existing adapter is reused and only its records are swapped, so the
		        		// click listener and layout built in onCreate stay in place.
		        		MClientAdvancedListAdapter adapter = (MClientAdvancedListAdapter)listView.getAdapter();  
		                adapter.setRecordList(recordList); 
		                adapter.notifyDataSetChanged();
		        	}else{
		        		MClientListAdapter  adapter = (MClientListAdapter)listView.getAdapter();  
		                adapter.setRecordList((List<Map<String,Object>>)listData.get("rl")); 
		                //更新数据
		                adapter.notifyDataSetChanged();	
		        	}
		             
		            // Writes the page number back into field 1005, which also replaces any text
		            // typed for a jump, and shows the total as "/" followed by "tp".
		            EditText currentPage = (EditText)findViewById(1005);
		            currentPage.setText(String.valueOf(page));
		            //失去焦点
		            currentPage.clearFocus();
		            TextView totalPage = (TextView)findViewById(1004);
		            totalPage.setText("/"+String.valueOf(listData.get("tp")));
					//关闭进度条
		            MClientProgressDialog.dismiss();
				}

				@Override
				public void onError(DAOReturnObject returnObject) {
					//关闭进度条
					MClientProgressDialog.dismiss();
					
		    		// returnCode 3 makes the close button set the logout result and finish; any
		    		// other code just closes the dialog, leaving the previous reply's rows on
		    		// screen.
		    		final int returnCode = returnObject.getReturnCode();
		    		new AlertDialog.Builder(ActivityLookup.this)
			    	.setTitle(R.string.alert_info)
				    .setMessage(returnObject.getReturnMessage())
				    .setNeutralButton("关闭", 
				    	new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dlg, int sumthin) {
				    		if(returnCode == 3){
				    			//退出
				    			setResult(ActivityNavigationInterface.ACTIVITY_RESULT_CODE_LOGOUT);
				    			ActivityLookup.this.finish();
				    		}
				    	}
				    }).show(); 
				}

				@Override
				public void setProgressMessage(String message) {
					// Relays progress text from the server call into the open progress dialog.
					MClientProgressDialog.setMessage(message);
				}
			});
		}catch(Exception e){
			// Exceptions thrown while starting the request land here and close the lookup after
			// the dialog; server-reported errors go through onError instead.
			e.printStackTrace();
			new AlertDialog.Builder(ActivityLookup.this)
	    	.setTitle(R.string.alert_info)
		    .setMessage(e.toString())
		    .setNeutralButton("关闭", 
		    	new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dlg, int sumthin) {
		    		ActivityLookup.this.finish();
		    	}
		    }).show(); 
		}
	}
	
}
