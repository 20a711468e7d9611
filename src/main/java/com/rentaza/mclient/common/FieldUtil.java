/*
 * Reads field, style and option settings from loosely typed configuration maps and turns them into
 * Android view values such as gravity, colours, pixel sizes and labels, and opens or saves file
 * attachments. Most field getters go through getValidField, which prefers the related field map
 * under "rfld" over the plain one under "fld". Style getters fall back to defaults such as white,
 * left alignment or -1 when a key is absent. The attachment methods show a progress dialog,
 * download on a new thread through MServerDAO, and post the outcome to a Handler that dismisses
 * the dialog and then opens a viewer or shows a toast.
 */
package com.rentaza.mclient.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;
import com.quasaren.mclient.activity.ActivityRarAttachList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static helpers, so the private constructor keeps it from being instantiated.
 */
public class FieldUtil {
	private FieldUtil() {
		
	}

	/**
	 * With a related field the name joins both parts with a colon: fld name "customer" and rfld
	 * name "name" give "customer:name". getListFieldStyle uses this combined form as the key into
	 * row data.
	 */
	public static String getFieldName(Map<String, Object> appItem) {
		Map<String, Object> relationField = (Map<String, Object>) appItem.get("rfld");
		Map<String, Object> field = (Map<String, Object>) appItem.get("fld");
		if (relationField != null) {
			
			return field.get("name") + ":"+ relationField.get("name");
		}
		return (String) field.get("name");
	}
	
	/**
	 * Type, label, select options and dto all come from the related field when one is present, not
	 * from the outer "fld".
	 */
	public static String getFieldType(Map<String, Object> appItem) {
		return (String) getValidField(appItem).get("type");
	}
	
	public static String getFieldLabel(Map<String, Object> appItem) {
		return (String) getValidField(appItem).get("lbl");
	}
	
	public static Map<String, Object> getFieldSelectOption(Map<String, Object> appItem) {
		return (Map<String, Object>) getValidField(appItem).get("so");
	}
	
	public static String getFieldDto(Map<String, Object> appItem) {
		return (String) getValidField(appItem).get("dto");
	}
		
	/**
	 * Returns 0 when the key is absent, so a caller can treat 0 as "no width set". getFieldImgH
	 * follows the same rule.
	 */
	public static int getFieldImgW(Map<String, Object> appItem) {
		return getValidField(appItem).containsKey("imgw") ? ((Integer)getValidField(appItem).get("imgw")).intValue():0;
	}
	
	public static int getFieldImgH(Map<String, Object> appItem) {
		return getValidField(appItem).containsKey("imgh") ? ((Integer)getValidField(appItem).get("imgh")).intValue():0;
	}
	
	/**
	 * Any non-null "rfld" wins over "fld", even when "fld" is also set.
	 */
	private static Map<String, Object> getValidField(Map<String, Object> appItem) {
		Map<String, Object> field = (Map<String, Object>) appItem.get("fld");
		return appItem.get("rfld") != null ?  (Map<String, Object>) appItem.get("rfld") : field;
	}
	
	private static Map<String, String> getFormFieldStyle(Map<String, Object> appItem) {
		return (Map<String, String>) appItem.get("style");
	}
	
	/**
	 * "M" is matched case-insensitively, but "R" and "L" must be upper case. A value such as "r"
	 * or any other unknown code keeps the LEFT default.
	 */
	public static int getFormFiledAlign(Map<String, Object> appItem) {
		int align = Gravity.LEFT;
		Map<String, String> style = getFormFieldStyle(appItem);
		if(style != null) {
			String alignStr = style.get("font_align");
			if("M".equalsIgnoreCase(alignStr)) {
				
				align = Gravity.CENTER_HORIZONTAL;
			}else if("R".equals(alignStr)) {
				align = Gravity.RIGHT;
			}else if("L".equals(alignStr)) {
				align = Gravity.LEFT;
			}
		}
		return align;
	}
	
	/**
	 * The style holds an RGB hex string, and adding Color.BLACK (0xFF000000) makes it fully
	 * opaque: "FF0000" becomes 0xFFFF0000, opaque red. An eight-digit value such as "FFFFFFFF"
	 * exceeds the int range and throws NumberFormatException, which falls back to white.
	 */
	public static int getFormFieldFontColor(Map<String, Object> appItem) {
		int fontColor = Color.WHITE;
		try {
			Map<String, String> style = getFormFieldStyle(appItem);
			if(style != null) {
				String fontColorStr = style.get("font_color");
				if (fontColorStr != null && !"".equals(fontColorStr)) {
					fontColor = Color.BLACK + Integer.parseInt(fontColorStr, 16);
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			fontColor = Color.WHITE;
		}
		return fontColor;
	}
	
	/**
	 * Returns -1 when no size is set, so callers can tell "leave the default" from a real size. A
	 * value of "12" gives 12 × 1.3333334 = 16.0.
	 */
	public static float getFormFieldFontSize(Map<String, Object> appItem) {
		float fontSize = -1;
		Map<String, String> style = getFormFieldStyle(appItem);
		if(style != null) {
			String fontSizeStr = style.get("font_size");
			if (fontSizeStr != null && !"".equals(fontSizeStr)) {
				// 磅值转换为像素
				fontSize = Integer.parseInt(fontSizeStr) * 1.3333334F;
			}
		}
		return fontSize;
	}
	
	/**
	 * Returns the raw style code unchanged, or null when there is no style map or no "font_style"
	 * key.
	 */
	public static String getFormFieldFontStyle(Map<String, Object> appItem) {
		String fontStyle = null;
		Map<String, String> style = getFormFieldStyle(appItem);
		if(style != null) {
			fontStyle = style.get("font_style");
		}
		return fontStyle;
	}
	/**
	 * 表单里面控件样式：查询、选取
	 */
	public static String getFormFieldActionStyle(Map<String, Object> appItem) {
		String actionStyle = null;
		Map<String, String> style = getFormFieldStyle(appItem);
		if(style != null) {
			actionStyle = style.get("action");
		}
		return actionStyle;
	}
	/**
	 * 表单里面查询的样式
	 */
	public static String getFormFieldLookupStyle(Map<String, Object> appItem) {
		String lookupStyle = null;
		Map<String, String> style = getFormFieldStyle(appItem);
		if(style != null) {
			lookupStyle = style.get("lookup");
		}
		return lookupStyle;
	}
	
	/**
	 * Same conversion as getFormFieldFontColor, but it reads "label_color" and catches any
	 * exception, not only parse failures, before falling back to white.
	 */
	public static int getFormFieldLabelColor(Map<String, Object> appItem) {
		int fontColor = Color.WHITE;
		try {
			Map<String, String> style = getFormFieldStyle(appItem);
			if(style != null) {
				String fontColorStr = style.get("label_color");
				if (fontColorStr != null && !"".equals(fontColorStr)) {
					fontColor = Color.BLACK + Integer.parseInt(fontColorStr, 16);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			fontColor = Color.WHITE;
		}
		return fontColor;
	}
	
	/**
	 * Mirrors getFormFieldFontSize for the "label_size" key, including the -1 result when it is
	 * unset.
	 */
	public static float getFormFieldLabelSize(Map<String, Object> appItem) {
		float fontSize = -1;
		Map<String, String> style = getFormFieldStyle(appItem);
		if(style != null) {
			String fontSizeStr = style.get("label_size");
			if (fontSizeStr != null && !"".equals(fontSizeStr)) {
				fontSize = Integer.parseInt(fontSizeStr) * 1.3333334F;
			}
		}
		return fontSize;
	}
	
	public static String getFormFieldLabelStyle(Map<String, Object> appItem) {
		String fieldStyle = null;
		Map<String, String> style = getFormFieldStyle(appItem);
		if(style != null) {
			fieldStyle = style.get("label_style");
		}
		return fieldStyle;
	}

	/**
	 * Reads the button's own "style" map directly rather than through getFormFieldStyle. A
	 * "font_size" of "9" gives 12.0 pixels.
	 */
	public static float getPageBtnFontSize(Map<String, Object> btnField) {
		float fontSize = -1;
		Map<String, String> style = (Map<String, String>)btnField.get("style");
		String fontSizeStr = style.get("font_size");
		if (fontSizeStr != null && !"".equals(fontSizeStr)) {
			fontSize = Integer.parseInt(fontSizeStr) * 1.3333334F;
		}
		return fontSize;
	}
	
	/**
	 * Only a NumberFormatException is caught here, and it resets the colour to white.
	 */
	public static int getPageBtnFontColor(Map<String, Object> btnField) {
		int fontColor = Color.WHITE;
		try {
			Map<String, String> style = (Map<String, String>)btnField.get("style");
			String fontColorStr = style.get("font_color");
			if (fontColorStr != null && !"".equals(fontColorStr)) {
				fontColor = Color.BLACK + Integer.parseInt(fontColorStr, 16);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			fontColor = Color.WHITE;
		}
		return fontColor;
	}
	
	/**
	 * Picks a fixed width for known type codes and otherwise uses the configured "lng" (0 if
	 * absent). It then widens the result to the label's byte count and caps it at 20. For type "C"
	 * with label "Name", max(12, 4) = 12 and min(12, 20) = 12.
	 */
	public static int getFieldLength(Map<String, Object> appItem) {
		final int MAX_LENGTH = 20;
		int length;
		String fieldType = getFieldType(appItem);
		if (fieldType.equals("Q")) {
			length = 14;
		} else if (fieldType.equals("3") || fieldType.equals("4")) {
			length = 14;
		} else if (fieldType.equals("C")) {
			length = 12;
		} else if (fieldType.equals("D")) {
			length = 20;
		} else if (fieldType.equals("S") || fieldType.equals("J") || fieldType.equals("Y")) {
			length = 20;
		} else {
			if (getValidField(appItem).get("lng") == null) {
				length = 0;
			} else {
				length = (Integer)getValidField(appItem).get("lng");
			}
		}
		
		String label = getFieldLabel(appItem);
		// getBytes uses the default charset, UTF-8 on Android, so each CJK character counts as 3.
		// A three-character Chinese label counts as 9.
		return Math.min(Math.max(length, label.getBytes().length), MAX_LENGTH);
	}
	
	/**
	 * "lbls" of "1" gives the screen width minus 5dp, so the label fills a whole row. "2" gives 0,
	 * and any other value or a missing key gives 80dp.
	 */
	public static int getFieldLabelWidth(Context context, Map<String, Object> appItem) {
		return appItem.containsKey("lbls") ? (appItem.get("lbls").equals("1") ? MClientFunction.getWidthPixels() - MClientFunction.dip2px(context, 5) : (appItem.get("lbls").equals("2") ? 0 : MClientFunction.dip2px(context, 80))) : MClientFunction.dip2px(context, 80);
	}
	
	/**
	 * Despite the name, this returns how many options carry an "icon" entry. It returns 0 when the
	 * select option has no "list".
	 */
	public static int getFieldOptionsType(Map<String, Object> listField) {
		int iconsCount = 0;
		Map<String, Object> selectOption = getFieldSelectOption(listField);
		if (selectOption.get("list") == null) {
			return iconsCount;
		}
		List<Map<String, String>> optionsList = (List<Map<String, String>>) selectOption.get("list");
		for (int i = 0; i < optionsList.size(); i++) {
			if (optionsList.get(i).get("icon") != null) {
				iconsCount++;
			}
		}
		return iconsCount;
	}
	
	/**
	 * Adds a suffix chosen by query mode: ("price", 3) gives "price_min". Modes other than 2 to 5
	 * return the name unchanged.
	 */
	public static String getQueryName(String fieldName, int queryMode) {
		switch(queryMode) {
			case 2:
				fieldName += "_like";
				break;
			case 3:
				fieldName += "_min";
				break;
			case 4:
				fieldName += "_max";
				break;
			case 5:
				fieldName += "_in";
				break;
		}
		
		return fieldName;
	}
	
	/**
	 * Builds a value-to-text lookup from the options. A duplicate value keeps the text of the
	 * later option, and a null or list-less input gives an empty map.
	 */
	public static Map<String, String> splitSelectItems2Map(Map<String, Object> selectOption) {
		Map<String, String> map = new HashMap<String, String>();
		if (selectOption == null || selectOption.get("list") == null) {
			return map;
		}
		List<Map<String, String>> list = (List<Map<String, String>>) selectOption.get("list");
		for (int i = 0; i < list.size(); i ++) {
			Map<String, String> option = list.get(i);
			map.put(option.get("v"), option.get("t"));
		}
		return map;
	}
	
	/**
	 * Only options that have an icon are entered, so a value missing from the result means "no
	 * icon".
	 */
	public static Map<String, String> splitSelectIcons2Map(Map<String, Object> selectOption) {
		Map<String, String> map = new HashMap<String, String>();
		if (selectOption == null || selectOption.get("list") == null) {
			return map;
		}
		
		List<Map<String, String>> list = (List<Map<String, String>>) selectOption.get("list");
		for (int i = 0; i < list.size(); i ++) {
			Map<String, String> option = list.get(i);
			if (option.get("icon") != null) {
				map.put(option.get("v"), option.get("icon"));
			}
		}
		return map;
	}
	
	/**
	 * Translates a comma-separated list of stored values into their display texts. With
	 * {"1":"A","3":"C"}, "1,3,9" gives "A,C", because unknown values are dropped. If none match,
	 * the input string is returned as it is.
	 */
	public static String replaceMultItemLable(String aString, Map<String, String> dictionary) {
		String[] values = aString.split(",");
		String label = "";
		for (int i = 0 ; i < values.length; i++) {
			String tmp = dictionary.get(values[i]);
			if (tmp != null) {
				label += tmp + ","; 
			}
		}
		// Drops the trailing comma left by the loop above.
		if (label.length() > 0) {
			label = label.substring(0, label.length() - 1);
		}
		if (label.length() == 0) {
			label = aString;
		}
		return label;
	}
	
	/**
	 * Keeps null entries for values without an icon, so each result index lines up with the same
	 * position in the input string.
	 */
	public static List<String> replaceMultIconsIndex(String aString, Map<String, String> dictionary) {
		String[] values = aString.split(",");
		List<String> iconsIndex = new ArrayList<String>();
		for (int i = 0 ; i < values.length; i++) {
			iconsIndex.add(dictionary.get(values[i]));
		}
		return iconsIndex;
	}
	
	/**
	 * A field counts as queryable when "qmode" is a number other than 0. A non-numeric qmode
	 * throws NumberFormatException.
	 */
	public static boolean hasQueryField(List<Map<String, Object>> listFields) {
		for (int i = 0; i < listFields.size(); i ++) {
			String queryMode = (String) listFields.get(i).get("qmode");
			if (queryMode != null && queryMode.length() != 0 && Integer.parseInt(queryMode) != 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes hidden fields from the list that was passed in and returns that same list, so the
	 * caller's list is changed.
	 */
	public static List<Map<String, Object>> getVisibleListFields(List<Map<String, Object>> listFields) {
		for (int i = 0; i < listFields.size(); i++) {
			Map<String, Object> listField = listFields.get(i);
			boolean visible = (Boolean)listField.get("v");
			if (!visible) {
				listFields.remove(listField);
				// Stepping back one index rechecks the element that moved into the removed slot;
				// without it, two hidden fields in a row would leave the second one in place.
				i--;
			}
		}
		return listFields;
	}
	
	/**
	 * Row data is keyed by getFieldName, so for a related field the per-row "style" is looked up
	 * under the combined "fld:rfld" name.
	 */
	private static String getListFieldStyle(Map<String, Map> dataList, Map<String, Object> listField, String style) {
		String s = null;
		String name = getFieldName(listField);
		Map data = dataList.get(name);
		if (data != null && data.get("style") != null) {
			Map<String, String> fieldStyle = (HashMap)data.get("style");
			s = fieldStyle.get(style);
		}
		return s;
	}
	
	public static float getListFieldFontSize(Map<String, Map> dataList, Map<String, Object> listField) {
		String styleStr = getListFieldStyle(dataList, listField, "font_size");
		// An unset style gives -1, and "15" gives 20.0. A non-numeric value throws, because this
		// method does not catch the exception.
		return styleStr != null ? Integer.parseInt(styleStr) * 1.3333334F : -1;
	}
	
	public static String getListFieldFontStyle(Map<String, Map> dataList, Map<String, Object> listField) {
		return getListFieldStyle(dataList, listField, "font_style");
	}
	
	/**
	 * Any failure, including a malformed hex value, leaves the colour at white. A valid "00FF00"
	 * becomes opaque green, 0xFF00FF00.
	 */
	public static int getListFieldFontColor(Map<String, Map> dataList, Map<String, Object> listField) {
		int fontColor = Color.WHITE;
		try {
			String colorStr = getListFieldStyle(dataList, listField, "font_color");
			if (colorStr != null) {
				fontColor = Integer.parseInt(colorStr, 16) + Color.BLACK;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fontColor;
	}
	
	/**
	 * Returns -1 when the row has no "row" style.
	 */
	public static int getListFieldRow(Map<String, Map> dataList, Map<String, Object> listField) {
		String rowStr = getListFieldStyle(dataList, listField, "row");
		return rowStr != null ? Integer.parseInt(rowStr) : -1;
	}
	
	/**
	 * Returns -1 when the row has no "width" style.
	 */
	public static int getListFieldWidth(Map<String, Map> dataList, Map<String, Object> listField) {
		String widthStr = getListFieldStyle(dataList, listField, "width");
		return widthStr != null ? Integer.parseInt(widthStr) : -1;
	}
	
	/**
	 * 列表控件会根据列表风格显示列名及列值
	 * @param textView
	 * @param text
	 * @param isAdvanced
	 * @param fieldName
	 */
	public static void setListFieldData(TextView textView, final String text, final boolean isAdvanced, final String fieldName){
        // In an advanced list the column name is shown before the value, for example
        // "Status:Open".
        if (isAdvanced) {
        	textView.setText(fieldName + ":" + text);
        } else {
        	textView.setText(text);
        }
	}
	/**
	 * 获取当前列表是否是高级列表(加入列名)
	 * @param listConfig
	 * @return "1" 为高级列表，否则 "0"
	 */
	public static String isAdvancedList(Map<String, Object> listConfig){
		// Only style "3" counts as advanced. A missing style gives "0".
		String style = (String) listConfig.get("style");
		return style != null && "3".equals(style) ? "1" : "0";
	}
	/**
	 * 打开附件
	 */
	public static void openAttatchFile(final Context context, final String actionType, final String dataFrom, final String fileName, final String location, boolean operated) {		
		// The dialog is shown before branching; each path below that finishes normally dismisses
		// it.
		MClientProgressDialog.show(context, "\u6570\u636e\u521d\u59cb\u5316", false, null);
		// The operated branch opens a file that is already at location. For a rar or zip file, or
		// a name that resolves outside that folder, it only closes the dialog.
		if(operated) {
			MClientProgressDialog.dismiss();
			if (!fileName.endsWith("rar") && !fileName.endsWith("zip") && isInsideFolder(location, fileName)) {
				File tempFile = new File(location, fileName);
				Intent intent = new Intent();
	            intent.setAction(Intent.ACTION_VIEW);
	            // The MIME type comes from MClientFunction.getMIMEType, so the system can choose a
	            // matching viewer app.
	            intent.setDataAndType(Uri.fromFile(tempFile), MClientFunction.getMIMEType(tempFile));
	            context.startActivity(intent);
			}
		} else {
			// Archives are not downloaded here; the archive list screen receives dataFrom,
			// fileName and fileLocation as extras.
			if (fileName.endsWith("rar") || fileName.endsWith("zip")) {
				MClientProgressDialog.dismiss();
				Intent intent = new Intent(context, ActivityRarAttachList.class);
				Bundle bundle = new Bundle();
				bundle.putString("dataFrom", dataFrom);
				bundle.putString("fileName", fileName);
				bundle.putString("fileLocation", location);
				intent.putExtras(bundle);
				context.startActivity(intent);
			} else {
				// The no-argument Handler binds to the looper of the calling thread, so this
				// method must run on a thread with a looper, such as the UI thread. what 0 carries
				// the downloaded File, and what 1 carries an error text for a toast.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
							case 0://下载成功
								File tempFile;
							if (msg.obj instanceof File) {
								tempFile = (File)msg.obj;
								MClientProgressDialog.dismiss();
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(tempFile), MClientFunction.getMIMEType(tempFile));
								context.startActivity(intent);
							}
							break;
							case 1://下载失败
							MClientProgressDialog.dismiss();
							Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
							break;
						}
					}
				};
				
				final DAOAsyncListener listener = new DAOAsyncListener() {
	
					@Override
					public void onSuccess(DAOReturnObject returnObject) {
						// Only builds the cache path from fileName and passes it on; nothing here
						// checks that the file exists.
						Message msgSuccess = new Message();
						try {
							File tempFile = new File(context.getCacheDir(), fileName);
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
						Message msgError = new Message();
						msgError.what = 1;
						// The DAO's return message becomes the toast text in the Handler's error
						// branch.
						msgError.obj = returnObject.getReturnMessage();
						handler.sendMessage(msgError);
					}
	
					@Override
					public void setProgressMessage(String message) {
						MClientProgressDialog.setMessage(message);
					}
					
				};
				
				new Thread(){
					@Override
					public void run() {
						try {
							// Checks that the name stays inside the cache directory before
							// anything is written there. A failure becomes an IOException, which
							// the catch below reports through onError.
							if (!isInsideFolder(context.getCacheDir().toString(), fileName)) {
								throw new IOException("Invalid file name: " + fileName);
							}
							MServerDAO.getInstance().downloadFileAsync(actionType, dataFrom, location, fileName, context.getCacheDir().toString(), "", listener);
							// Success is signalled once downloadFileAsync returns without
							// throwing.
							listener.onSuccess(new DAOReturnObject(0, ""));
						} catch (Exception e) {
							e.printStackTrace();
							listener.onError(new DAOReturnObject(1, e.getMessage()));
						}
					}
				}.start();
			}
		}
	}
	/**
	 * 保存附件
	 */
	public static void saveAttatchFile(final Context context, final String actionType, final String dataFrom, final String fileName, final String location, final String saveLocation) {
		// Unlike openAttatchFile, this writes to the caller's saveLocation and reports success
		// with a toast instead of opening the file.
		MClientProgressDialog.show(context, "\u6587\u4ef6\u4e0b\u8f7d\u4e2d", false, null);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0://下载成功
					if (msg.obj instanceof File) {
						MClientProgressDialog.dismiss();
						Toast.makeText(context, "\u6587\u4ef6\u4e0b\u8f7d\u6210\u529f", Toast.LENGTH_SHORT).show();
					}
					break;
					case 1://下载失败
					MClientProgressDialog.dismiss();
					Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		
		final DAOAsyncListener listener = new DAOAsyncListener() {

			@Override
			public void onSuccess(DAOReturnObject returnObject) {
				Message msgSuccess = new Message();
				try {
					File tempFile = new File(saveLocation, fileName);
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
				Message msgError = new Message();
				msgError.what = 1;
				msgError.obj = returnObject.getReturnMessage();
				handler.sendMessage(msgError);
			}

			@Override
			public void setProgressMessage(String message) {
				MClientProgressDialog.setMessage(message);
			}
			
		};
		
		new Thread(){
			@Override
			public void run() {
				try {
					// Keeps names such as "../x" from resolving outside saveLocation.
					if (!isInsideFolder(saveLocation, fileName)) {
						throw new IOException("Invalid file name: " + fileName);
					}
					MServerDAO.getInstance().downloadFileAsync(actionType, dataFrom, location, fileName, saveLocation, "", listener);
					listener.onSuccess(new DAOReturnObject(0, ""));
				} catch (Exception e) {
					e.printStackTrace();
					listener.onError(new DAOReturnObject(1, e.getMessage()));
				}
			}
		}.start();
	
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. With folder "/data/cache" and name "../x",
	 * the target is "/data/x", which does not start with "/data/cache/", so the result is false.
	 */
	private static boolean isInsideFolder(String folder, String fileName) {
		try {
			String basePath = new File(folder, ".").getCanonicalPath();
			String targetPath = new File(folder, fileName).getCanonicalPath();
			// The trailing separator stops a sibling such as "/data/cache2/x" from passing the
			// check for "/data/cache". A failure to resolve either path returns false.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * 获得在列表中，是否显示Label
	 * @param map 字段配置，读取其中 csty 的 column_label
	 * @return
	 */
	public static boolean getCstyForColumn_Label(Map<String, Object> map){
		// Boolean.parseBoolean accepts "true" in any case; any other value or a missing "csty" map
		// gives false.
		boolean cstyForColumn_Label = false;
		if(map.get("csty") != null){
			Map<String, String> csty = (Map<String, String>) map.get("csty");
			if(csty.get("column_label") != null){
				cstyForColumn_Label = Boolean.parseBoolean(csty.get("column_label"));
			}
		}
		return cstyForColumn_Label;
	}
}
