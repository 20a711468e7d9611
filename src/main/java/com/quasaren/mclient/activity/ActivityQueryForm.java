/*
 * Builds a query form from a list layout's item definitions, lets the user fill in each condition,
 * and turns the entries into a list of filter maps. onCreate expands each queryable item into
 * QueryField objects, where a range item becomes two, and gives their views the ids 1, 2, 3… in
 * that order. refreshActivity then prefills the views from the incoming queryFilter. Tapping a
 * field calls didSelectRowAtIndex, which opens a date picker or starts a spinner, lookup or tree
 * activity; onActivityResult writes the chosen value back into the field found through
 * currentItemIndex. The confirm button calls getQueryFilter and then opens a report, a custom list
 * or a list, or returns the filter to the caller.
 */
package com.quasaren.mclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.rentaza.mclient.common.FieldUtil;
import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.common.UICreator;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;
import com.rentaza.mclient.model.QueryField;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查询对话窗。
 * onActivityResult
 * 1  下拉框（单选/多选）
 * 2  参照选择 弹出窗
 * 7  多选 参照选择
 * 8  树型弹出    
 * 
 */
public class ActivityQueryForm extends ActivityBase implements FieldOnFocusChangeInterface{
	/**
	 * Set when the form was opened for a report; if it is non-null, confirming opens
	 * ActivityReport instead of any list.
	 */
	private String reportDefId;
	private String dataObjectName,layoutName;
	/**
	 * Filter entries passed in by the caller, each a map with fld, type, value and optionally
	 * rfld. refreshActivity prefills rows from it, and getQueryFilter merges back those entries
	 * that match no row.
	 */
	private ArrayList queryFilter = new ArrayList();
	/**
	 * Layout whose "item" list defines the query fields.
	 */
	private Map<String, Object> listLayout;
	/**
	 * One entry per input row, in the same order as the view ids 1..n; onCreate, refreshActivity,
	 * getQueryFilter and the reset menu all rely on this order to pair a QueryField with its view.
	 */
	private ArrayList<QueryField> queryFields = new ArrayList<QueryField>();
	/**
	 * View id of the row whose picker or lookup activity is open, so that onActivityResult knows
	 * which field to update.
	 */
	private int currentItemIndex;
	private int page;
	/**
	 * When true and neither a report id nor listInfo is given, confirming opens ActivityList at
	 * page 1 instead of returning a result.
	 */
	private boolean queryFirst = false;
	
    @SuppressWarnings({ "unchecked" })
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            //不显示标题栏
            requestWindowFeature(Window.FEATURE_NO_TITLE);   
            
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if(extras != null){
		    	reportDefId = extras.getString("reportDefId");
		    	if (extras.containsKey("queryFilter")) {
		    		queryFilter = (ArrayList)extras.get("queryFilter");
                    Log.d("queryFilter1111111111",queryFilter.toString());
	    		}
		    	if (extras.containsKey("dataObjectName")) {
		    		dataObjectName = extras.getString("dataObjectName");
	    		}
		    	if (extras.containsKey("layoutName")) {
		    		layoutName = extras.getString("layoutName");
	    		}
		    	if (extras.containsKey("listLayout")) {
		    		listLayout =(Map<String, Object>) extras.get("listLayout");
	    		}
		    	// 自定义列表先查询时(qft)，列表的配置在 listInfo 里
		    	if (extras.containsKey("listInfo")) {
		    		// Read after listLayout, so listInfo wins when both extras are present.
		    		listLayout = (Map<String, Object>) extras.get("listInfo");
		    	}
		    	if (extras.containsKey("page")) {
	    			page = extras.getInt("page");
	    		}
		    	if (extras.containsKey("queryFirst")) {
		    	}
		    	// Bundle.getBoolean yields false when the key is absent.
		    	queryFirst = extras.getBoolean("queryFirst");
            }
	            
            //初始化变量
	    	List<Map> items = (List<Map>)this.listLayout.get("item");
	    	for (int i = 0; i < items.size(); i++) {
				Map item = items.get(i);
				String qmode = (String)item.get("qmode");
				// Items whose qmode is missing, empty or "0" are not queryable and get no row. A
				// qmode that is not an integer makes parseInt throw, which ends setup through the
				// catch block.
				if (qmode == null || qmode.length() == 0 || Integer.parseInt(qmode) == 0) continue;
	    		Map fieldMap = (Map)item.get("fld");
	    		Map relfieldMap = (Map)item.get("rfld");
                String fieldName = (String)fieldMap.get("name");
				//查询模式为3时，拆成 ge、le 两个字段
				if (qmode.equals("3")) {	//ge --ge
            		// Both halves share the field name, field map and item and differ only in
            		// query mode. getQueryFilter therefore emits two entries, such as {fld:
            		// amount, type: 3} and {fld: amount, type: 4}, and refreshActivity matches
            		// each one by its type.
            		QueryField field = new QueryField();
                    field.setField(fieldMap);
                    field.setQueryMode("3");
                	field.setFieldName(fieldName);
                	if (relfieldMap != null) {
                		// The relation name comes from the field map's robj entry; the rfld map
                		// only decides whether it is set at all.
                		field.setRelfieldName((String)fieldMap.get("robj"));
                    }
                	field.setItem(item);
                	queryFields.add(field);
                	
                	//le --le
            		field = new QueryField();
                    field.setField(fieldMap);
                    field.setQueryMode("4");
                	field.setFieldName(fieldName);
                	if (relfieldMap != null) {
                		field.setRelfieldName((String)fieldMap.get("robj"));
                    }
                	field.setItem(item);
                	queryFields.add(field);
	    			continue;
	    		}
	    			
            	QueryField field = new QueryField();
	            field.setField(fieldMap);
	            field.setQueryMode(qmode);
            	field.setFieldName(fieldName);
            	if (relfieldMap != null) {//有lookup字段的处理
            		field.setRelfieldName((String)fieldMap.get("robj"));
            	}
            	field.setItem(item);
            	queryFields.add(field);
	    	}
	    	// Rows go into a TableLayout wrapped in a ScrollView, so a long form scrolls beneath
	    	// the title bar.
	    	ScrollView sv = new ScrollView(this);
	        sv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            TableLayout tl = new TableLayout(this);
            
            // A blank row 10 pixels high spaces the first field from the top.
            TextView tvLine = new TextView(this);
            tvLine.setSingleLine(true);
            tvLine.setWidth(MClientFunction.getWidthPixels());
            tvLine.setHeight(10);
            tl.addView(tvLine);
            // Ids start at 1 and rise by one per QueryField; every findViewById(id) loop in this
            // class depends on this numbering.
            int id = 1;
	    	for (QueryField queryField : queryFields) {
				queryField.getField();
	    		TableRow tr = new TableRow(this);
	    		tl.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    		// FieldUI builds the row's widget inside tr. The returned view is the one that
	    		// receives the id and carries the QueryField as its tag.
	    		View item = FieldUI.createFieldForQueryForm(this, tr, queryField);
	    		
    			//初始化始化，各控件
    			item.setId(id);
    			// The tag is how didSelectRowAtIndex and onActivityResult get from a view back to
    			// its QueryField.
    			item.setTag(queryField);
    			
            	View line = UICreator.createItemLineView(this);
                tl.addView(line);
	    		id++;
	    	}
            	
		    sv.addView(tl);
		    
		    LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            
            LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The inflated title bar sits above the scroll view; setTitleView fills it in later
            // with the title and the confirm button.
            RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout.title, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            ll.addView(layout, params);
            ll.addView(sv);
           	setContentView(ll);
           	
           	// Each branch builds the filter with getQueryFilter at click time, so the filter
           	// reflects the current widget contents and picker results.
           	OnClickListener listener = new OnClickListener() {
		    	@Override
	            public void onClick(View v) {
	            	MClientFunction.notifyClicked(ActivityQueryForm.this);
	    	    	// There are four exits. A report id opens the report with the filter under
	    	    	// "filter". A custom list's listInfo opens the custom list with the filter.
	    	    	// queryFirst opens the list at page 1. Otherwise the filter is returned to the
	    	    	// caller with RESULT_FIRST_USER.
	    	    	if (reportDefId == null) {
	    	    		if (getIntent().hasExtra("listInfo")) {
	    	    			// 自定义列表: 按条件取第一页后打开自定义列表
	    	    			final ArrayList tempFilter = getQueryFilter();
	    	    			MClientProgressDialog.show(ActivityQueryForm.this, "数据初始化", false, null);
	    	    			// Page 1 of the custom list is fetched first. Only on success does the
	    	    			// progress dialog close, ActivityCustomList open with the fetched
	    	    			// listInfo, and this form finish.
	    	    			MServerDAO.getInstance().getCustomListAsync(layoutName, tempFilter, 1, null, null, new PageDAOListener() {
	    	    				@Override
	    	    				public void onSuccess(DAOReturnObject returnObject) {
	    	    					MClientProgressDialog.dismiss();
	    	    					Intent intent = new Intent(ActivityQueryForm.this, ActivityCustomList.class);
	    	    					intent.putExtra("layoutName", layoutName);
	    	    					intent.putExtra("listInfo", (HashMap<String, Object>) returnObject.getReturnObject());
	    	    					intent.putExtra("page", 1);
	    	    					intent.putExtra("queryFilter", tempFilter);
	    	    					startActivity(intent);
	    	    					ActivityQueryForm.this.finish();
	    	    				}
	    	    			});
	    	    		} else if (queryFirst) {
	                		//dataObjectName,layoutName,listLayout,page
	                		Intent intent = new Intent(ActivityQueryForm.this, ActivityList.class);
	                		ArrayList tempFilter = getQueryFilter();
	                		intent.putExtra("queryFilter", tempFilter);
	                		intent.putExtra("dataObjectName", dataObjectName);
	                		intent.putExtra("layoutName", layoutName);
	                		intent.putExtra("listLayout", (HashMap<String, Object>)listLayout);
	                		intent.putExtra("page", 1);
	                		startActivity(intent);
	                        ActivityQueryForm.this.finish();
	                	 } else {		
	                		 Intent intent = new Intent();
	                		 
	                		 //获得查询的filter的值
	                		 ArrayList grpFilter = getQueryFilter();
	            		     Log.d("M-Client", "queryFilter:"+grpFilter);
	                		 intent.putExtra("queryFilter", grpFilter);
	                		 // A caller that started this form for a result reads the filter from
	                		 // the queryFilter extra when it receives RESULT_FIRST_USER.
	                		 setResult(Activity.RESULT_FIRST_USER, intent);
	                		 ActivityQueryForm.this.finish();		
	                	 }
	                } else {
	                	 //获得报表查询的filter的值
	                	ArrayList qryFilter = getQueryFilter();
	               		Log.d("M-Client", "queryFilter:"+qryFilter);
		                Intent intent = new Intent(ActivityQueryForm.this, ActivityReport.class);
		                intent.putExtra("reportDefId", reportDefId);
		                // The report receives the filter under the key "filter", not
		                // "queryFilter".
		                intent.putExtra("filter", qryFilter);
		                startActivity(intent);
	                 	ActivityQueryForm.this.finish();
	                }
	            }   
		    };
		    
		    // The confirm button in the title bar runs the listener defined above.
		    UICreator.setTitleView(this, "查询条件", true, "确定", listener);
            // Prefilling looks views up by id, so it must run after setContentView has attached
            // them.
            refreshActivity();
        } catch(Exception e) {
    		e.printStackTrace();
        	// Any setup failure shows its message, and pressing the dialog button closes the form.
        	new AlertDialog.Builder(this)
			.setTitle("错误信息")
			.setMessage(e.toString())
			.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { 
					ActivityQueryForm.this.finish();
				}})
			.show();
		}
    }
    
    /**
     * 创建菜单。
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the reset action handled in onOptionsItemSelected.
        menu.add(Menu.NONE, 0, Menu.NONE, "重置").setIcon(android.R.drawable.ic_menu_revert);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	MClientFunction.notifyClicked(this);
        boolean result = true;
        Bundle extras;
        switch (item.getItemId()) {
            // Reset re-tags each row with its QueryField and calls refreshActivity. Fields return
            // to the values in the incoming queryFilter, and fields without a matching entry
            // become empty.
            case 0:
            	extras = getIntent().getExtras();
            	int id = 1;
        		if (queryFields != null) {
        			for (QueryField queryField: queryFields) {
        				//初始化始化，各控件
        				findViewById(id).setTag(queryField);
        				id++;
        			}
        		}
                refreshActivity();
               	break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    
    /**
     * 单击字段对应的对话框触发。
     * 日期选择、日期时间选择、单选/多选下拉、参照弹出、多选参照、树状弹出
     */
    @SuppressWarnings("unchecked")
	public void didSelectRowAtIndex(int index) {
    	try {
	    	MClientFunction.notifyClicked(this);
	    	// Stored before anything opens, so that the matching onActivityResult call can find
	    	// this row again.
	    	currentItemIndex = index;
			final View view = findViewById(index);
	        view.requestFocus();
	        // index is a view id from onCreate's numbering, and the view's tag is its QueryField.
	        final QueryField queryField = (QueryField)view.getTag();
	        queryField.getFieldName();
	        final Map item = queryField.getItem();
	        
	        Log.d("M-Client3", "didSelectRowAtIndex:"+String.valueOf(index));
	        final Map field = queryField.getField();
	        final Map relField = (Map)queryField.getItem().get("rfld");
	        // The first character of the type selects the editor; for the spinner types, the whole
	        // string also decides between single and multi select.
	        final String fieldType = FieldUtil.getFieldType(item);
	        switch (fieldType.charAt(0)) {
	        	//日期时间选择器，需调用手机的日期选择器
		        case 'C':
	        	{//日历
		        	// The picker opens at the field's current date, parsed with the date pattern,
		        	// and the chosen day is formatted back with the same pattern.
		        	Calendar c = MClientFunction.getFormatCalendar(queryField.getFieldValue(), MClientFunction.getFormatPatternByType("date"));
		        	DatePickerDialog dpd = new DatePickerDialog(this, new OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker datePicker, int year,
								int monthOfYear, int dayOfMonth) {
							c.set(Calendar.YEAR, year);
							c.set(Calendar.MONTH, monthOfYear);
							c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							queryField.setFieldValue(MClientFunction.getFormatPatternByType("date").format(c.getTime()));
							FieldUI.setDataForQueryForm(ActivityQueryForm.this, view, queryField);
						}
		        	}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		        	dpd.show();
		            break;
	        	}
		        case 'D':
	        	{//日期时间
		        	// Date-time fields chain two dialogs. The date callback opens a 24-hour time
		        	// picker, and only the time callback writes year through minute into c and
		        	// stores the formatted value.
		        	final Calendar c = MClientFunction.getFormatCalendar(queryField.getFieldValue(), MClientFunction.getFormatPatternByType("date_time"));
		        	DatePickerDialog dpd = new DatePickerDialog(this, new OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker datePicker, final int year,
								final int monthOfYear, final int dayOfMonth) {
							TimePickerDialog tpd = new TimePickerDialog(ActivityQueryForm.this, new OnTimeSetListener() {
	
								@Override
								public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
									c.set(Calendar.YEAR, year);
									c.set(Calendar.MONTH, monthOfYear);
									c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
									c.set(Calendar.HOUR_OF_DAY, hourOfDay);
									c.set(Calendar.MINUTE, minute);
									queryField.setFieldValue(MClientFunction.getFormatPatternByType("date_time").format(c.getTime()));
									FieldUI.setDataForQueryForm(ActivityQueryForm.this, view, queryField);
								}
							}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
							tpd.show();
						}
		        	}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		        	dpd.show();
		            break;
	        	}
	            case 'H':
	            case 'I':
	            case 'K':
	            case 'L':
	         		{//多选下拉、下拉
	                // Options come from the related field's "so" map when the item has an rfld,
	                // and otherwise from the field's own map.
	                Map optionManMap = new HashMap();
	                if(relField != null) {
	                	optionManMap = (Map)relField.get("so");//option manager
	                } else {
		                optionManMap = (Map)field.get("so");//option manager
	                }
	        		List<Map<String,String>> tempList = new ArrayList<Map<String,String>>();
	        		// A missing "so" map or missing list leaves an empty option list instead of
	        		// failing.
	        		if (optionManMap != null && optionManMap.get("list") != null) {
		        		tempList = (List<Map<String,String>>)optionManMap.get("list");
	        		}
		        	String strValue = "";
		        	if (queryField.getFieldValue() != null) {
		        		strValue = queryField.getFieldValue();
		        	}
		        	// The stored value is a comma-separated list of selected codes. Empty pieces
		        	// are dropped, so "a,,b" gives [a, b] and an empty value gives no selection.
		        	String[] values = strValue.split(",");
		        	List<String> tempList2 = new ArrayList<String>();
	        		if (values != null) {
		        		for (String value : values) {
		        			if (value.length() == 0) continue;
		        			tempList2.add(value);
		        		}
	        		}
	        		
        			Intent intent = new Intent(this, ActivitySpinner.class);
		        	intent.putExtra("itemList", (ArrayList<Map<String,String>>)tempList);
		        	intent.putExtra("selectedItems", (ArrayList<String>)tempList2);
	        		if(fieldType.equals("H") || fieldType.equals("K")) {
	        			intent.putExtra("isMultiSelect", false);
	        		} else {
	        			intent.putExtra("isMultiSelect", true);
	        		}
	        		intent.putExtra("fieldIndex", index);
	        		// Request code 1 routes the answer to the spinner branch of onActivityResult.
	        		startActivityForResult(intent,1); 
	                break;
         		}
	    	    case 'U':
	    		{//LOOKUP参照  
	                final String lookupType;
		        	// lptype defaults to "1"; only "2" opens the tree picker.
		        	if (item.containsKey("lptype"))
		        		lookupType = (String)item.get("lptype");
		        	else 
		        		lookupType = "1";
		        	if(lookupType.equals("2")) {
		        		 //树型弹出
		        		 final Map rField;
		        		 // The selection shown in the tree comes from the related field map when
		        		 // there is one, and otherwise from the field map.
		        		 if(relField != null) {
	        				rField = relField;
	        			 } else {
	        				rField = field;
	        			 }
		        		 final String selectedId = (String)rField.get("value");
			        	 final String selectedLabel = (String)rField.get("lbl");
			        	 String treeLayoutName = (String)item.get("lplyt");
			        	 List<Map> tempFilter;
			        	 if (item.containsKey("lpft"))
			        		 tempFilter = (List<Map>)item.get("lpft");
	        			 else 
	        				 tempFilter = new ArrayList<Map>();
			        	 
			        	 // Filter entries carrying rfld take the related field's value, or empty
			        	 // when it is unset, and lose their rfld key. Such entries require
			        	 // relField to be non-null. The maps are edited in place inside the item's
			        	 // own lpft list.
			        	 for(int i=0;i<tempFilter.size();i++){
		        					Map map = tempFilter.get(i);
			        				 if(map.get("rfld") != null ){
		        						 String rfldvalue;
		        						 if(relField.get("value") == null) {
		        							 rfldvalue = "";
			        					 } else {
			        						 rfldvalue = (String)relField.get("value");
			        					 }
			        					 map.put("value", rfldvalue);
			        					 map.remove("rfld");
			        				 }
		        		 }
		        		 MClientProgressDialog.show(this, "数据初始化", false, null);
		        		 // Tree data loads asynchronously; ActivityTreeLookup starts only on
		        		 // success, with request code 8.
		        		 MServerDAO.getInstance().getTreeAsync(treeLayoutName, tempFilter, null, null, new DAOAsyncListener() {
	 		    			@Override
	 		    			public void onSuccess(DAOReturnObject returnObject) {
	 		        			MClientProgressDialog.dismiss();
	 		        			
	 		    				Intent intent = new Intent(ActivityQueryForm.this, ActivityTreeLookup.class);
	 		    				HashMap<String, Object> treeData = (HashMap<String, Object>)returnObject.getReturnObject();
	 		    				intent.putExtra("treeData", treeData);
	 		        			intent.putExtra("selectedId", selectedId==null?"":selectedId);
	 		        			intent.putExtra("selectedLabel", selectedLabel==null?"":selectedLabel);
	 		    				startActivityForResult(intent, 8); 
	 		        		}

	 		    			@Override
	 		    			public void onError(DAOReturnObject returnObject) {
	 		        			MClientProgressDialog.dismiss();
	 		    				// Return code 3 is handled as a logout: after the dialog closes,
	 		    				// the form finishes with the logout result code. Any other code
	 		    				// only closes the dialog.
	 		    				final int returnCode = returnObject.getReturnCode();
	 		            		new AlertDialog.Builder(ActivityQueryForm.this)
			                	.setTitle(R.string.alert_info)
			    				.setMessage(returnObject.getReturnMessage())
			    				.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
			    					public void onClick(DialogInterface dialog, int whichButton) {
			    						if (returnCode == 3) {
			    							setResult(ActivityNavigationInterface.ACTIVITY_RESULT_CODE_LOGOUT);
			    							finish();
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
		        	 } else {
		        		 //多选参照弹出
		        		final String dataObjectName = (String)field.get("robj");
		        		 
	        			List<Map> tempFilter;
	        			if (item.containsKey("lpft")) {
	        				tempFilter = (List<Map>)item.get("lpft");
	        			} else {
	        				tempFilter = new ArrayList<Map>();
	        			}
		        		// The result of copyListOrMap is used when it is non-null; otherwise an
		        		// empty list is passed.
		        		final List<Map> queryFilter = MClientFunction.copyListOrMap(tempFilter)!= null?(List<Map>)MClientFunction.copyListOrMap(tempFilter):new ArrayList<Map>();
		        		// The current value and label preselect entries in the multi lookup; null
		        		// becomes empty.
		        		final String selectedId = queryField.getFieldValue() == null ? "" : queryField.getFieldValue();
		        		final String selectedLabel = queryField.getLabel() == null ? "" : queryField.getLabel();
			        	String lp = (String)item.get("lplyt");
	        		 	MClientProgressDialog.show(this, "数据初始化", false, null);
	        		 	// The lookup's list layout is fetched first. On success,
	        		 	// ActivityMultiLookup starts at page 1 with request code 7.
	        		 	MServerDAO.getInstance().getListConfigAsync(dataObjectName, lp, null, null, new DAOAsyncListener() {
	 		        		@Override
	 		    			public void onSuccess(DAOReturnObject returnObject) {
	 		        			MClientProgressDialog.dismiss();
	 		        			
	 		        			Intent intent = new Intent(ActivityQueryForm.this, ActivityMultiLookup.class);
	 		        			intent.putExtra("dataObjectName", dataObjectName);
	 		        			HashMap<String,Object> listLayout = (HashMap<String, Object>)returnObject.getReturnObject();
	 		        			intent.putExtra("listLayout", listLayout);
	 		        			intent.putExtra("queryFilter", (ArrayList<Map>)queryFilter);
	 		        			intent.putExtra("page", 1);
	 		        			intent.putExtra("selectedId", selectedId);
	 		        			intent.putExtra("selectedLabel", selectedLabel);
	 		        			startActivityForResult(intent,7); 
	 		        		}

	 		        		@Override
	 		    			public void onError(DAOReturnObject returnObject) {
	 		        			MClientProgressDialog.dismiss();
	 		        			final int returnCode = returnObject.getReturnCode();
	 		        			new AlertDialog.Builder(ActivityQueryForm.this)
	 			                	.setTitle(R.string.alert_info)
	 			    				.setMessage(returnObject.getReturnMessage())
	 			    				.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
	 			    					public void onClick(DialogInterface dialog, int whichButton) {
	 			    						// Same logout handling as in the tree branch.
	 			    						if (returnCode == 3) {
	 			    							setResult(ActivityNavigationInterface.ACTIVITY_RESULT_CODE_LOGOUT);
	 			    							finish();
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
		        	 }
	                 break;
	    		}
	    	    // These lookups mirror the 'U' branch, except that the non-tree case opens the
	    	    // single-select ActivityLookup with request code 2 and passes no current
	    	    // selection.
	    	    case '3':
	    	    case '4':
	    	    {
        			final  String lookupType;
		        	if (item.containsKey("lptype"))
		        		lookupType = (String)item.get("lptype");
		        	else 
		        		lookupType = "1";
		        	if(lookupType.equals("2")) {
		        		 //树型弹出
		        		 final Map rField;
		        		 if(relField != null) {
	        				rField = relField;
	        			 } else {
	        				rField = field;
	        			 }
		        		 final String selectedId = (String)rField.get("value");
			        	 final String selectedLabel = (String)rField.get("lbl");
			        	 String treeLayoutName = (String)item.get("lplyt");
			        	 List<Map> tempFilter;
			        	 if (item.containsKey("lpft"))
			        		 tempFilter = (List<Map>)item.get("lpft");
	        			 else 
	        				 tempFilter = new ArrayList<Map>();
			        	 
			        	 for(int i=0;i<tempFilter.size();i++){
		        					Map map = tempFilter.get(i);
			        				 if(map.get("rfld") != null ){
		        						 String rfldvalue;
		        						 
		        						 if(relField.get("value") == null) {
		        							 rfldvalue = "";
			        					 } else {
			        						 rfldvalue = (String)relField.get("value");
			        					 }
			        					 map.put("value", rfldvalue);
			        					 map.remove("rfld");
			        				 }
		        		 }
		        		 
		        		 MClientProgressDialog.show(this, "数据初始化", false, null);
		        		 MServerDAO.getInstance().getTreeAsync(treeLayoutName, tempFilter, null, null, new DAOAsyncListener() {
	 		    			@Override
	 		    			public void onSuccess(DAOReturnObject returnObject) {
	 		        			MClientProgressDialog.dismiss();
	 		        			
	 		    				Intent intent = new Intent(ActivityQueryForm.this, ActivityTreeLookup.class);
	 		    				HashMap<String, Object> treeData = (HashMap<String, Object>)returnObject.getReturnObject();
	 		    				intent.putExtra("treeData", treeData);
	 		        			intent.putExtra("selectedId", selectedId==null?"":selectedId);
	 		        			intent.putExtra("selectedLabel", selectedLabel==null?"":selectedLabel);
	 		    				startActivityForResult(intent, 8); 
	 		        		}

	 		    			@Override
	 		    			public void onError(DAOReturnObject returnObject) {
	 		        			MClientProgressDialog.dismiss();
	 		    				final int returnCode = returnObject.getReturnCode();
	 		        			new AlertDialog.Builder(ActivityQueryForm.this)
			                	.setTitle(R.string.alert_info)
			    				.setMessage(returnObject.getReturnMessage())
			    				.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
			    					public void onClick(DialogInterface dialog, int whichButton) {
			    						if (returnCode == 3) {
			    							setResult(ActivityNavigationInterface.ACTIVITY_RESULT_CODE_LOGOUT);
			    							finish();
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
		        	 } else {
		        		 //模态弹出
		        		final String dataObjectName = (String)field.get("robj");
		        		 
	        			List<Map> tempFilter;
	        			if (item.containsKey("lpft")) {
	        				tempFilter = (List<Map>)item.get("lpft");
	        			} else {
	        				tempFilter = new ArrayList<Map>();
	        			}
		        		final List<Map> queryFilter = MClientFunction.copyListOrMap(tempFilter)!= null?(List<Map>)MClientFunction.copyListOrMap(tempFilter):new ArrayList<Map>();
			        	String lp = (String)item.get("lplyt");
			        	
	        		 	MClientProgressDialog.show(this, "数据初始化", false, null);
	        		 	// On success, ActivityLookup opens at page 1 with the fetched layout and
	        		 	// the filter copy.
	        		 	MServerDAO.getInstance().getListConfigAsync(dataObjectName, lp, null, null, new DAOAsyncListener() {
	 		        		@Override
	 		    			public void onSuccess(DAOReturnObject returnObject) {
	 		        			MClientProgressDialog.dismiss();
	 		        			
	 		        			Intent intent = new Intent(ActivityQueryForm.this, ActivityLookup.class);
	 		        			intent.putExtra("dataObjectName", dataObjectName);
	 		        			HashMap<String,Object> listLayout = (HashMap<String, Object>)returnObject.getReturnObject();
	 		        			intent.putExtra("listLayout", listLayout);
	 		        			intent.putExtra("queryFilter", (ArrayList<Map>)queryFilter);
	 		        			intent.putExtra("page", 1);
	 		        			startActivityForResult(intent,2); 
	 		        		}

	 		        		@Override
	 		    			public void onError(DAOReturnObject returnObject) {
	 		        			MClientProgressDialog.dismiss();
	 		        			
	 		        			final int returnCode = returnObject.getReturnCode();
	 		            		new AlertDialog.Builder(ActivityQueryForm.this)
			                	.setTitle(R.string.alert_info)
			    				.setMessage(returnObject.getReturnMessage())
			    				.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
			    					public void onClick(DialogInterface dialog, int whichButton) {
			    						if (returnCode == 3) {
			    							setResult(ActivityNavigationInterface.ACTIVITY_RESULT_CODE_LOGOUT);
			    							finish();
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
		        	 }
	                 break;
	    	    }
	    	    }
        } catch (Exception e) {
    		e.printStackTrace();
        	new AlertDialog.Builder(this)
			.setTitle(R.string.alert_info)
			.setMessage(e.toString())
			.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ActivityQueryForm.this.finish();
				}})
			.show();
        }
    }
    
    /**
     * Satisfies FieldOnFocusChangeInterface with an empty body, so focus changes leave the field
     * values untouched.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
    	
    }
    
    /**
     * 选择下拉框，关闭对话窗时，确保对应值保存下来。
     */
    @SuppressWarnings("unchecked")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code matches one used in didSelectRowAtIndex: 1 for spinner, 2 for single
        // lookup, 7 for multi lookup and 8 for tree. Each branch updates the QueryField of the
        // view at currentItemIndex and redraws it with FieldUI.
        switch (requestCode) {
	        case 1: //选择下拉框返回值
	        	switch (resultCode) {
					// Single select returns the chosen option map under "item"; its "v" entry
					// becomes the value, or empty if absent.
					case Activity.RESULT_FIRST_USER:// 单选
						try {
							Bundle bundle = data.getExtras();
							Map map = (Map)bundle.get("item");
		        			Log.d("M-Client", "item:"+map);
		        			View view = findViewById(currentItemIndex);
		                    QueryField queryField = (QueryField)view.getTag();
							queryField.setFieldValue(map.get("v")==null?"":(String)map.get("v"));
							FieldUI.setDataForQueryForm(this, view, queryField);
						} catch (Exception e) {
				    		e.printStackTrace();
				        	new AlertDialog.Builder(this)
							.setTitle(R.string.alert_info)
							.setMessage(e.toString())
							.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									ActivityQueryForm.this.finish();
								}})
							.show();
						}
						break;
					// Multi select returns a list under "items", joined with commas: [a, b] gives
					// "a,b". An empty list gives an empty value, which getQueryFilter later drops.
					case 2:// 多选
						try {
							Bundle bundle = data.getExtras();
							List selectItems = (List)bundle.get("items");
							String value = "";
							for (Object item: selectItems) {
								value += item+",";
							}
							if (value.length() > 0) {
								value = value.substring(0, value.length()-1);//去掉最后一个","
							}
							View view = findViewById(currentItemIndex);
		                    QueryField queryField = (QueryField)view.getTag();
							queryField.setFieldValue(value);
							FieldUI.setDataForQueryForm(this, view, queryField);
						} catch (Exception e) {
				    		e.printStackTrace();
				        	new AlertDialog.Builder(this)
							.setTitle(R.string.alert_info)
							.setMessage(e.toString())
							.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									ActivityQueryForm.this.finish();
								}})
							.show();
						}
	        			break;
	        	}
				break;
	        case 2://'lookup'返回值
	        	switch (resultCode) {
					// Lookups return a key, stored as the value, and a description, stored as the
					// label the row displays.
					case Activity.RESULT_OK:// 单选
				        try {
	                		Bundle bundle = data.getExtras();
	                		String key = bundle.getString("key");
	                		String description = bundle.getString("description");
	                		
							View view = findViewById(currentItemIndex);
		                    QueryField queryField = (QueryField)view.getTag();
							queryField.setFieldValue(key);
							queryField.setLabel(description);
							FieldUI.setDataForQueryForm(this, view, queryField);
		        			break;
				        } catch(Exception e) {
				    		e.printStackTrace();
				        	new AlertDialog.Builder(this)
							.setTitle(R.string.alert_info)
							.setMessage(e.toString())
							.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									ActivityQueryForm.this.finish();
								}})
							.show();
				        }
				}
				break;
			case 7://多选lookup返回值
				switch (resultCode) {
				case Activity.RESULT_OK:
					try {
						Bundle bundle = data.getExtras();
						String key = bundle.getString("key");
						String description = bundle.getString("description");

						View view = findViewById(currentItemIndex);
						QueryField queryField = (QueryField) view.getTag();
						queryField.setFieldValue(key);
						queryField.setLabel(description);
						FieldUI.setDataForQueryForm(this, view, queryField);
						break;
					} catch (Exception e) {
						e.printStackTrace();
						new AlertDialog.Builder(this)
								.setTitle(R.string.alert_info)
								.setMessage(e.toString())
								.setNeutralButton(
										"关闭",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												ActivityQueryForm.this.finish();
											}
										}).show();
						return;
					}
				}
			// Tree results use the same key and description extras as the lookups.
			case 8:	//树型弹出
	        		switch (resultCode) {
    				case Activity.RESULT_OK:// 单选
    					try {
    						Bundle bundle = data.getExtras();
    						String key = bundle.getString("key");
    						String description = bundle.getString("description");

    						View view = findViewById(currentItemIndex);
    						QueryField queryField = (QueryField) view.getTag();
    						queryField.setFieldValue(key);
    						queryField.setLabel(description);
    						FieldUI.setDataForQueryForm(this, view, queryField);
    						break;
    					} catch (Exception e) {
    						e.printStackTrace();
    						new AlertDialog.Builder(this)
    								.setTitle(R.string.alert_info)
    								.setMessage(e.toString())
    								.setNeutralButton(
    										"关闭",
    										new DialogInterface.OnClickListener() {
    											public void onClick(
    													DialogInterface dialog,
    													int whichButton) {
    												ActivityQueryForm.this.finish();
    											}
    										}).show();
    					}
	        		}
        }
    }
    /**
     * 根据 queryFilter 刷新各查询字段的值。
     */
    @Override
    public void refreshActivity() {
    	try {
    		// For each row, the first queryFilter entry with the same field name and query mode
    		// wins; entries with rfld also need the row's relation name to match. For example,
    		// {fld: amount, type: 4, value: 100} fills only the upper-bound row of a range.
    		int id = 1;
	    	for (QueryField queryField: queryFields) {
                View view = findViewById(id);//自动生成的id
                //设置每个字段的值
                String value = "";
            	for (int i = 0; i < queryFilter.size(); i++) {
    				Map filter = (Map)queryFilter.get(i);
    				if (filter.containsKey("rfld")) {//参照类型
	                	if (queryField.getRelfieldName() != null && queryField.getRelfieldName().equals(filter.get("rfld")) 
	                			&& queryField.getFieldName().equals(filter.get("fld")) && queryField.getQueryMode().equals(filter.get("type"))) {
		    				value = (String)filter.get("value");
		    				break;
	    				}
    				} else {
	                	if (queryField.getFieldName().equals(filter.get("fld")) && queryField.getQueryMode().equals(filter.get("type"))) {
		    				value = (String)filter.get("value");
		    				break;
	    				}
    				}
            	}
            	// Rows with no match are set to empty, which also clears any earlier edits.
            	queryField.setFieldValue(value);
    			FieldUI.setDataForQueryForm(this, view, queryField);
            	id++;
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
        	new AlertDialog.Builder(this)
			.setTitle(R.string.alert_info)
			.setMessage(e.toString())
			.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ActivityQueryForm.this.finish();
				}})
			.show();
		}
    }
    /**
     * 获得所有为非空的查询字段的值。
     */
    private ArrayList getQueryFilter(){
    	// Works in three passes. It builds one map per row, adds the incoming queryFilter entries
    	// whose fld and type match no row, and then drops every entry whose value is null or
    	// empty.
    	ArrayList result = new ArrayList();
    	int id = 1;
        //获得查询字段的值
    	for (QueryField queryField: queryFields) {
            View view = findViewById(id);//自动生成的id
            // Text rows are read from the widget at call time. Disabled or non-text rows keep the
            // value last set by a picker or activity result.
            if (view instanceof EditText) {
            	EditText editText = (EditText)view;
            	if (editText.isEnabled()) {
	                String value = editText.getText().toString();
	                queryField.setFieldValue(value);
            	}
            }
            id++;
        	Map filter = new HashMap();
        	filter.put("fld", queryField.getFieldName());
        	filter.put("type", queryField.getQueryMode());
        	filter.put("value", queryField.getFieldValue());
        	if (queryField.getRelfieldName() != null) {
        		filter.put("rfld", queryField.getRelfieldName());
        	}
        	result.add(filter);
    	}
    	//把 queryFilter中未填补的参数补进来
    	for (int j = 0; j < queryFilter.size(); j++) {
    		Map filter = (Map)queryFilter.get(j);
    		boolean flag = true;
    		for(int i = 0; i < result.size(); i++) {
        		Map filter2 = (Map)result.get(i);
        		// This match compares only fld and type, so an incoming entry that differs from a
        		// row only in rfld counts as already present.
        		if(filter2.get("fld").equals(filter.get("fld")) && filter2.get("type").equals(filter.get("type"))){
        			flag = false;
        			break;
        		}
        	} 
    		if(flag) {
    			result.add(filter);
    		}
    	}
    	//把value为空的移去
    	for(int i=0;i<result.size();i++){
    		Map map = (Map)result.get(i);
    		if(map.get("value") == null || map.get("value").equals("")) {
    			result.remove(map);
    			// Stepping i back after a removal makes the entry that moved into slot i get
    			// checked too. With values ["", "", "x"], both blanks are removed and only "x"
    			// remains.
    			i--;
    		}
    	}
    	return result;
    }
}
