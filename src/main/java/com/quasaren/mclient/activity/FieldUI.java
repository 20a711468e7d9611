/*
 * Builds and fills the Android views that show one form field, choosing the widget by the first
 * character of the field's type code from FieldUtil.getFieldType. There are four contexts, each a
 * create/fill pair: list rows, edit forms, view forms and query forms. In each pair the create
 * method must run first, because the matching fill method casts the view it is given to the class
 * that create built for the same type code. For example, an icon select field becomes a
 * LinearLayout of ImageViews, and the fill method tells it apart from a text select by an
 * instanceof check. Picker buttons hand clicks back to the hosting activity through
 * didSelectRowAtIndex, passing the id of the View read from the button's tag.
 */
package com.quasaren.mclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.rentaza.mclient.common.DrawableContainer;
import com.rentaza.mclient.common.FieldUtil;
import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.UICreator;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;
import com.rentaza.mclient.model.QueryField;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods and no state. Any type code added to one switch must be handled the
 * same way in its partner method, or the fill method's cast fails.
 */
public class FieldUI {
	
	/**
	 * 
	 * @param context
	 *            The context
	 * @param field
	 *            :The field
	 * @param fontColor
	 *            :The font color
	 * @return View :The field UI
	 */
	public static View createFieldForList(Context context, Map<String, Object> field, int fontColor) {
		// Stays null only until a switch branch or the catch block assigns it, so the caller
		// always gets back a non-null view.
		View view = null;
		try {
			String fieldType = FieldUtil.getFieldType(field);
			// An empty type string makes charAt throw. The catch block below then builds the
			// left-aligned fallback, so a field with no type still gets a usable cell.
			switch (fieldType.charAt(0)) {
			case '1':
			case '6':
			case '7':
			// These codes are right-aligned: gravity RIGHT with 5 px of padding on the right edge.
			// Text that does not fit on the single line is cut with an ellipsis at the end.
			case 'E': // right aligned
			{
				TextView tx = new TextView(context);
				tx.setGravity(Gravity.RIGHT);
				tx.setPadding(0, 0, 5, 0);
				tx.setSingleLine(true);
				tx.setMaxLines(1);
				UICreator.setListItemTextColor(tx, fontColor);
				tx.setEllipsize(TruncateAt.END);
				view = tx;
			}
				break;
			case '2':
			case '4':
			case '5':
			case '8':
			case '9':
			case 'A':
			case 'C':
			case 'D':
			case 'F':
			case 'G':
			case 'J':
			case 'M':
			case 'N':
			case 'O':
			case 'P':
			case 'Q':
			case 'R':
			case 'S':
			case 'T':
			case 'U':
			case 'V':
			case 'W':
			case 'X':
			case 'Y':
			// These codes are left-aligned with 5 px of left padding, the same cell the default
			// branch and the catch block build.
			case '3': // left aligned
			{
				TextView tx = new TextView(context);
				tx.setGravity(Gravity.LEFT);
				tx.setPadding(5, 0, 0, 0);
				tx.setSingleLine(true);
				tx.setMaxLines(1);
				UICreator.setListItemTextColor(tx, fontColor);
				tx.setEllipsize(TruncateAt.END);
				view = tx;
			}
				break;
			// A centred, unpadded cell; setFieldDataForList writes a check mark or an empty string
			// into it.
			case 'B': // CheckBox field
			{
				TextView tx = new TextView(context);
				tx.setGravity(Gravity.CENTER);
				tx.setSingleLine(true);
				tx.setMaxLines(1);
				UICreator.setListItemTextColor(tx, fontColor);
				tx.setEllipsize(TruncateAt.END);
				view = tx;
			}
				break;
			case 'H':
			case 'I':
			case 'K':
			case 'L': // Select option fields
			{
				// Zero means the select shows text labels, so a TextView is built. Any other value
				// is the number of icon slots: for example, 3 yields a horizontal LinearLayout
				// holding three empty ImageViews, which setFieldDataForList fills in order.
				int iconCount = FieldUtil.getFieldOptionsType(field); // iconCount==0,Text;iconCount!=0,Icon
				if (iconCount == 0) {
					TextView tx = new TextView(context);
					tx.setGravity(Gravity.LEFT);
					tx.setPadding(5, 0, 0, 0);
					tx.setSingleLine(true);
					tx.setMaxLines(1);
					UICreator.setListItemTextColor(tx, fontColor);
					tx.setEllipsize(TruncateAt.END);
					view = tx;
				} else {
					LinearLayout linLayout = new LinearLayout(context);
					linLayout.setOrientation(LinearLayout.HORIZONTAL);
					linLayout.setPadding(5, 0, 0, 0);
					// Each icon slot is 28 by 28 raw pixels, and every slot shares this one
					// LayoutParams object.
					LayoutParams iconParams = new LayoutParams(28, 28);
					for (int i = 0; i < iconCount; i++) {
						ImageView imageView = new ImageView(context);
						imageView.setPadding(0, 0, 5, 0);
						linLayout.addView(imageView, iconParams);
					}
					view = linLayout;
				}
			}
				break;
			// Unlisted codes get the same left-aligned single-line cell as the '3' group.
			default:
			{
				TextView tx = new TextView(context);
				tx.setGravity(Gravity.LEFT);
				tx.setPadding(5, 0, 0, 0);
				tx.setSingleLine(true);
				tx.setMaxLines(1);
				UICreator.setListItemTextColor(tx, fontColor);
				tx.setEllipsize(TruncateAt.END);
				view = tx;
			}
				break;
			}

		} catch (Exception e) {
			// The fallback keeps the caller's row layout intact when the type lookup or the cell
			// setup throws.
			e.printStackTrace();
			TextView tx = new TextView(context);
			tx.setGravity(Gravity.LEFT);
			tx.setPadding(5, 0, 0, 0);
			tx.setSingleLine(true);
			tx.setMaxLines(1);
			UICreator.setListItemTextColor(tx, fontColor);
			tx.setEllipsize(TruncateAt.END);
			view = tx;
		}
		return view;
	}

	/**
	 * Fills a cell made by createFieldForList for the same field. The fieldView cast in each
	 * branch depends on that pairing; a mismatch throws ClassCastException, which the catch block
	 * only logs.
	 */
	public static void setFieldDataForList(View fieldView, Map<String, Object> field, Map data, boolean... isAdvanced) {
		
		try {
			String fieldType = FieldUtil.getFieldType(field);
			// The field label is passed to every setListFieldData call along with the advanced
			// flag.
			String ColumnName=FieldUtil.getFieldLabel(field);
			boolean isAdvanced2 = false;
			// The flag is true only when exactly one argument is given and it is true. No
			// argument, false, or two or more arguments all leave it false; for example, a call
			// with (true, true) yields false.
			if(isAdvanced.length==1&&isAdvanced[0]){
				isAdvanced2=isAdvanced[0];
			}
			switch (fieldType.charAt(0)) {
			case 'A':
			case '6':
			case '7':
			case 'E':
			case 'N':
			case '1':
			case '2':
			case '5':
			case 'F':
			case 'C':
			case 'D':
			case 'V':
			case 'W':
			case 'X':
			case 'Y':
			case 'Q':
			case '8':
			case 'M':
			case 'R':
			case 'T':
			case '9':
			case 'G':
			case 'O':
			case 'P': {
				String value = null;
				// For this group the display label "lbl" wins over the raw "value". For example,
				// lbl "Open" with value "1" shows "Open"; with lbl absent it shows "1", and with
				// both absent it shows "".
				if ((String) data.get("lbl") != null) {
					value =(String) data.get("lbl");
					FieldUtil.setListFieldData((TextView) fieldView,value,isAdvanced2,ColumnName);
				} else {
					value =(((String) data.get("value") == null ? "" : (String) data.get("value")));
					FieldUtil.setListFieldData((TextView) fieldView,value,isAdvanced2,ColumnName);
				}
			}
				break;
			// These codes show only "lbl" and never fall back to "value", so a record with just a
			// value shows an empty cell.
			case '3':
			case '4':
			case 'U':
			{
				String value = null;
				value =((String) data.get("lbl") == null ? "" : (String) data.get("lbl"));
				FieldUtil.setListFieldData((TextView) fieldView,value,isAdvanced2,ColumnName);
			}
				break;
			case 'B': // CheckBox field
			{
				// An absent or empty value counts as unchecked. A non-numeric string such as "yes"
				// makes parseInt throw, and the catch leaves the cell unchanged.
				int checked = 0;
				if (data.get("value") != null && !data.get("value").equals("")) {
					checked = Integer.parseInt((String) data.get("value"));
				}
				// Any non-zero integer counts as checked, so "1" and "-1" both show the check mark
				// and "0" shows nothing.
				if (checked != 0) {
					FieldUtil.setListFieldData((TextView) fieldView,"√",isAdvanced2,ColumnName);
				} else {
					FieldUtil.setListFieldData((TextView) fieldView,"",isAdvanced2,ColumnName);
				}
			}
				break;
			case 'H':
			case 'I':
			case 'K':
			case 'L': // Select option fields
			{
				Map<String, Object> selectOption = FieldUtil.getFieldSelectOption(field);
				// The class of the view, fixed when createFieldForList chose between text and
				// icons, decides the path. An icon LinearLayout is not a TextView and falls to the
				// else branch.
				if (fieldView instanceof TextView) {
					Map<String, String> itemsFromJson = FieldUtil.splitSelectItems2Map(selectOption);
					// The stored value is turned into display labels through the item map that
					// splitSelectItems2Map builds from the field's select option.
					String value = FieldUtil.replaceMultItemLable(
							(String) data.get("value") == null ? "" : (String) data.get("value"), itemsFromJson);
					FieldUtil.setListFieldData((TextView) fieldView,value,isAdvanced2,ColumnName);
				} else {
					// The icon path maps the stored value to a list of icon names, one per slot,
					// with null for a slot that has no icon.
					Map<String, String> imgList = FieldUtil.splitSelectIcons2Map(selectOption);
					List<String> imgs = FieldUtil.replaceMultIconsIndex(
							(String) data.get("value") == null ? "" : (String) data.get("value"), imgList);
					LinearLayout layout = (LinearLayout) fieldView;
					// Walks the slots built at creation, not the list of names. With 3 slots and 2
					// names, the third slot is cleared; a null name also clears its slot.
					for (int i = 0; i < layout.getChildCount(); i++) {
						ImageView img = (ImageView) layout.getChildAt(i);
						img.setImageResource(0);
						if (i >= imgs.size())
							img.setImageResource(0);
						else if (imgs.get(i) == null)
							img.setImageResource(0);
						else
							img.setImageResource(DrawableContainer.getInstance().getDrawable(imgs.get(i)));
					}
				}
			}
				break;
			case 'J':
			case 'S':
			{
				// File fields read the list under "fi" and show only the first entry's "fname". A
				// missing or empty list clears the cell.
				List fileInfos = (List) data.get("fi");
				Map fileInfo = null;
				if (fileInfos != null && fileInfos.size() > 0) {
					fileInfo = (Map) fileInfos.get(0);
				}
				if (fileInfo == null) {
					TextView tx = (TextView) fieldView;
					// This path writes the text directly and does not go through setListFieldData.
					tx.setText("");
				} else {
					String value = null;
					value =	((String) fileInfo.get("fname") == null ? "" : (String) fileInfo.get("fname"));
					FieldUtil.setListFieldData((TextView) fieldView,value,isAdvanced2,ColumnName);
				}
			}
				break;
			// Same label-then-value rule as the first group.
			default: {
				String value = null;
				if ((String) data.get("lbl") != null) {
					value =(String) data.get("lbl");
					FieldUtil.setListFieldData((TextView) fieldView,value,isAdvanced2,ColumnName);
				} else {
					value =(((String) data.get("value") == null ? "" : (String) data.get("value")));
					FieldUtil.setListFieldData((TextView) fieldView,value,isAdvanced2,ColumnName);
				}
			}
				break;
			}

		} catch (Exception e) {
			// Errors are logged and swallowed, so a bad record leaves the cell showing whatever it
			// held before.
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param activity
	 *            :The activity
	 * @param tableLayout
	 *            :The container the field row is added to
	 * @param appItem
	 *            :The item of field
	 * @return View :The value view of the field
	 */
	public static View createFieldForEditForm(Activity activity, ViewGroup tableLayout, Map appItem) {

		// A field item with an "lbls" key gets a plain LinearLayout row; otherwise a TableRow is
		// used, which is itself a LinearLayout and so fits this variable.
		LinearLayout tableRow = null;
		if (appItem.containsKey("lbls")) {
			// Horizontal is the default for "lbls". Only the value "1" switches to vertical,
			// putting the label above the value.
			tableRow = new LinearLayout(activity);
			tableRow.setOrientation(LinearLayout.HORIZONTAL);
			// "1": label above the value
			if (appItem.get("lbls").equals("1")) {
				tableRow.setOrientation(LinearLayout.VERTICAL);
			}
		} else {
			tableRow = new TableRow(activity);
		}
		// The four getFormFieldFont values and the getFormFiledAlign value are applied to the
		// value view. The three getFormFieldLabel values below go to the label view.
		int labelColor = FieldUtil.getFormFieldFontColor(appItem);
		float labelSize = FieldUtil.getFormFieldFontSize(appItem);
		String labelStyle = FieldUtil.getFormFieldFontStyle(appItem);
		int labelAlign = FieldUtil.getFormFiledAlign(appItem);

		int color = FieldUtil.getFormFieldLabelColor(appItem);
		float size = FieldUtil.getFormFieldLabelSize(appItem);
		String family = FieldUtil.getFormFieldLabelStyle(appItem);

		FieldUtil.getFormFieldActionStyle(appItem);
		FieldUtil.getFormFieldLookupStyle(appItem);
		// "rdy" and "rqd" must be present as Booleans. A missing key unboxes null and throws, and
		// this method has no catch, so the exception reaches the caller.
		boolean read = (boolean) appItem.get("rdy");
		boolean required = (boolean) appItem.get("rqd");
		TextView labelField = UICreator.createFormFieldLabel(tableRow.getContext(), FieldUtil.getFieldLabel(appItem),
				FieldUtil.getFieldLabelWidth(activity, appItem), color, size, family);
		// The required marker is not added to the row here; it goes first into the inner layout
		// below, ahead of the value view.
		TextView requiredField = UICreator.createRequiredLineView(tableRow.getContext(), required);
		tableRow.addView(labelField);
		// The row joins the container before its value view exists. Each branch then appends the
		// inner layout to this already attached row.
		tableLayout.addView(tableRow, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// Forwards focus events to the activity, which must implement FieldOnFocusChangeInterface;
		// otherwise the cast fails when focus first changes, not at build time.
		View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				((FieldOnFocusChangeInterface) activity).onFocusChange(v, hasFocus);
			}
		};

		// A final copy of the read-only flag so the anonymous listeners below can capture it.
		final boolean isRead = read;
		// The value width is the screen width minus 85 dp for the label column. With "lbls" "1" or
		// "2" only 5 dp is taken off. For example, on a 1080 px screen where dip2px turns 85 dp
		// into 255 px, the field gets 825 px.
		int fieldW = MClientFunction.getWidthPixels() - MClientFunction.dip2px(activity, 85);
		if (appItem.containsKey("lbls") && (appItem.get("lbls").equals("1") || appItem.get("lbls").equals("2"))) {
			fieldW = MClientFunction.getWidthPixels() - MClientFunction.dip2px(activity, 5);
		}
		View fieldView = null;
		String fieldType = FieldUtil.getFieldType(appItem);
		// Inner horizontal container: the required marker first, then the value view, then any
		// picker button.
		LinearLayout layout = new LinearLayout(tableRow.getContext());
		layout.addView(requiredField);
		Log.i("fieldUI", "ling:336,fieldType:" + fieldType);
		switch (fieldType.charAt(0)) {
		// A plain TextView, forced to a single line. When read-only it is both disabled and
		// unfocusable, so the shared focus listener never fires for it.
		case '1':
		case '2':
		{
			TextView tx = new TextView(tableRow.getContext());
			fieldView = tx;
			tx.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			tx.setWidth(fieldW);
			tx.setSingleLine(true);
			UICreator.setFormFontAttr(tx, labelColor, labelSize, labelStyle, labelAlign);
			if (isRead) {
				tx.setEnabled(false);
				tx.setFocusable(false);
			}
			tx.setOnFocusChangeListener(listener);
			layout.addView(fieldView);
			tableRow.addView(layout);
		}
			break;
		// An EditText like the one above but not forced to one line. Font attributes are applied
		// before the read-only flag disables it.
		case '8':
		case 'G': {
			EditText tx = new EditText(tableRow.getContext());
			fieldView = tx;
			UICreator.setFormFontAttr(tx, labelColor, labelSize, labelStyle, labelAlign, isRead);
			tx.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			tx.setWidth(fieldW);
			tx.setOnFocusChangeListener(listener);
			if (isRead) {
				tx.setEnabled(false);
				tx.setFocusable(false);
			}

			layout.addView(fieldView);
			tableRow.addView(layout);
		}
			break;
		// Lookup fields are chosen, not typed. The click handler ignores taps when read-only;
		// otherwise it passes the id of the View stored as the button's tag to whichever of
		// ActivityEditForm or ActivityCustomForm hosts the form. Any other activity class gets no
		// action.
		case '3':
		case '4':
		case 'U':
		{
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isRead) {
						View view = (View) v.getTag();
						if (activity instanceof ActivityEditForm) {
							((ActivityEditForm) activity).didSelectRowAtIndex(view.getId(), isRead);
						} else if (activity instanceof ActivityCustomForm) {
							((ActivityCustomForm) activity).didSelectRowAtIndex(view.getId(), isRead);
						}
					}
				}
			};
			// The box is 50 dp narrower than other fields to leave room for the picker button. The
			// fourth argument, which other branches fill with isRead, is fixed to true here.
			EditText tx = UICreator.createFormFieldEditValue(tableRow.getContext(), fieldW
					- MClientFunction.dip2px(activity, 50), true, true);
			fieldView = tx;
			UICreator.setFormFontAttr(tx, labelColor, labelSize, labelStyle, labelAlign, true);
			layout.addView(fieldView);
			ImageButton imgCall = UICreator.createFormFieldSelector(tableRow.getContext(), fieldView,
					(android.R.drawable.ic_menu_search), onClickListener);

			imgCall.setOnFocusChangeListener(listener);
			layout.addView(imgCall);
			tableRow.addView(layout);
		}
			break;
		// Directly typed fields. The inner switch sets a keyboard type for numeric and password
		// codes, while '5' and 'F' keep the default from createFormFieldEditValue.
		case '5':
		case 'F':
		case '6':
		case '7':
		case 'E':
		case 'O':
		{
			EditText tx = UICreator.createFormFieldEditValue(tableRow.getContext(), fieldW, true, isRead);
			fieldView = tx;
			UICreator.setFormFontAttr(tx, labelColor, labelSize, labelStyle, labelAlign, isRead);
			tx.setOnFocusChangeListener(listener);
			switch (fieldType.charAt(0)) {
			case 'E':
			case '6':
			case '7':
				// 'E', '6' and '7' accept signed decimal numbers such as -12.5.
				tx.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case 'O':
				tx.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				break; // Password field

			}
			layout.addView(fieldView);
			tableRow.addView(layout);

			// Recalculate formulas when the field loses focus
			final EditText valueView = tx;
			// This listener replaces the shared one set above, so focus changes on these fields go
			// to the formula path rather than to FieldOnFocusChangeInterface.
			tx.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Runs only when focus leaves the field. It sends a map of the field name and
					// its current text, for example name "qty" with value "12.5", to
					// setDataForFormula, then asks the host to recompute with updateFormulaData.
					// Either ActivityCustomForm or ActivityEditForm can be the host.
					if (!hasFocus) {
						String value = valueView.getText().toString();
						Map<String, Object> map = new HashMap<String, Object>();
						String fieldName = FieldUtil.getFieldName(appItem);
						map.put("name", fieldName);
						map.put("value", value);
						if (activity instanceof ActivityCustomForm) {
							((ActivityCustomForm) activity).setDataForFormula(map);
							((ActivityCustomForm) activity).updateFormulaData(appItem);
						} else if (activity instanceof ActivityEditForm) {
							((ActivityEditForm) activity).setDataForFormula(map);
							((ActivityEditForm) activity).updateFormulaData(appItem);
						}
					}

				}

			});
		}
			break;
		// Phone fields branch on isRead. Editable ones get a phone keyboard. Read-only ones swap
		// in a narrower locked box with a call button.
		case '9':
		case 'Q': // Phone Number field
		{
			// This EditText is used only by the editable branch; the read-only branch replaces
			// both tx and fieldView before anything is added to the layout.
			EditText tx = new EditText(tableRow.getContext());
			fieldView = tx;
			tx.setWidth(fieldW);
			tx.setSingleLine(true);
			if (isRead) {
				// This handler has no isRead check, because it exists only when the field is
				// read-only: the button acts on a value the user cannot edit.
				View.OnClickListener onClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						View view = (View) v.getTag();
						if (activity instanceof ActivityEditForm) {
							((ActivityEditForm) activity).didSelectRowAtIndex(view.getId(), isRead);
						} else if (activity instanceof ActivityCustomForm) {
							((ActivityCustomForm) activity).didSelectRowAtIndex(view.getId(), isRead);
						}
					}
				};
				tx = UICreator.createFormFieldEditValue(tableRow.getContext(), fieldW
						- MClientFunction.dip2px(activity, 50), true, true);
				fieldView = tx;
				UICreator.setFormFontAttr(tx, labelColor, labelSize, labelStyle, labelAlign, true);
				layout.addView(fieldView);
				ImageButton imgCall = UICreator.createFormFieldSelector(tableRow.getContext(), fieldView,
						(android.R.drawable.ic_menu_call), onClickListener);

				imgCall.setOnFocusChangeListener(listener);
				layout.addView(imgCall);
				tableRow.addView(layout);
			} else {
				UICreator.setFormFontAttr(tx, labelColor, labelSize, labelStyle, labelAlign, isRead);
				tx.setInputType(InputType.TYPE_CLASS_PHONE);
				tx.setOnFocusChangeListener(listener);
				layout.addView(fieldView);
				tableRow.addView(layout);
			}
		}
			break;
		// Email follows the same split as phone: a send button on a locked box when read-only, or
		// an email keyboard when editable.
		case 'A': // Email field
		{
			EditText tx = new EditText(tableRow.getContext());
			fieldView = tx;
			tx.setWidth(fieldW);
			tx.setSingleLine(true);
			if (isRead) {
				View.OnClickListener onClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						View view = (View) v.getTag();
						if (activity instanceof ActivityEditForm) {
							((ActivityEditForm) activity).didSelectRowAtIndex(view.getId(), isRead);
						} else if (activity instanceof ActivityCustomForm) {
							((ActivityCustomForm) activity).didSelectRowAtIndex(view.getId(), isRead);
						}
					}
				};
				tx = UICreator.createFormFieldEditValue(tableRow.getContext(), fieldW
						- MClientFunction.dip2px(activity, 50), true, true);
				fieldView = tx;
				UICreator.setFormFontAttr(tx, labelColor, labelSize, labelStyle, labelAlign, true);

				layout.addView(fieldView);
				ImageButton imgCall = UICreator.createFormFieldSelector(tableRow.getContext(), fieldView,
						(android.R.drawable.ic_menu_send), onClickListener);

				imgCall.setOnFocusChangeListener(listener);
				layout.addView(imgCall);
				tableRow.addView(layout);
			} else {
				UICreator.setFormFontAttr(tx, labelColor, labelSize, labelStyle, labelAlign, isRead);
				tx.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				tx.setOnFocusChangeListener(listener);
				layout.addView(fieldView);
				tableRow.addView(layout);
			}
		}
			break;
		// A read-only checkbox is made unclickable but stays focusable. Its value is written back
		// to the record by the listener that setDataForEditForm attaches.
		case 'B': // CheckBox field
		{
			CheckBox tx = new CheckBox(tableRow.getContext());
			tx.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			tx.setOnFocusChangeListener(listener);
			if (isRead) {
				tx.setClickable(false);
			}
			layout.addView(tx);
			tableRow.addView(layout);
			fieldView = tx;
		}
			break;
		// Date fields use the same locked box and forwarding handler as lookups, behind a calendar
		// button, and ignore taps when read-only.
		case 'C':
		case 'D': // Date fields
		{
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isRead) {
						View view = (View) v.getTag();
						if (activity instanceof ActivityEditForm) {
							((ActivityEditForm) activity).didSelectRowAtIndex(view.getId(), isRead);
						} else if (activity instanceof ActivityCustomForm) {
							((ActivityCustomForm) activity).didSelectRowAtIndex(view.getId(), isRead);
						}
					}
				}
			};
			EditText tx = UICreator.createFormFieldEditValue(tableRow.getContext(), fieldW
					- MClientFunction.dip2px(activity, 50), true, true);
			fieldView = tx;
			UICreator.setFormFontAttr(tx, labelColor, labelSize, labelStyle, labelAlign, true);

			layout.addView(fieldView);
			ImageButton imgCall = UICreator.createFormFieldSelector(tableRow.getContext(), fieldView,
					(android.R.drawable.ic_menu_my_calendar), onClickListener);

			imgCall.setOnFocusChangeListener(listener);
			layout.addView(imgCall);
			tableRow.addView(layout);
		}
			break;
		case 'H':
		case 'I':
		case 'K':
		case 'L': { // Select option fields
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isRead) {
						View view = (View) v.getTag();
						if (activity instanceof ActivityEditForm) {
							((ActivityEditForm) activity).didSelectRowAtIndex(view.getId(), isRead);
						} else if (activity instanceof ActivityCustomForm) {
							((ActivityCustomForm) activity).didSelectRowAtIndex(view.getId(), isRead);
						}
					}
				}
			};
			// Zero gives a locked text box for labels. A positive count gives a row of that many
			// empty ImageViews, each 33 by 33 raw pixels, centred vertically with 5 px top and
			// bottom margins, sized together to the narrowed field width.
			int iconCount = FieldUtil.getFieldOptionsType(appItem); // iconCount==0,Text;iconCount!=0,Icon

			View tx = null;
			if (iconCount == 0) {
				tx = UICreator.createFormFieldEditValue(tableRow.getContext(), fieldW
						- MClientFunction.dip2px(activity, 50), true, true);
				UICreator.setFormFontAttr((EditText) tx, labelColor, labelSize, labelStyle, labelAlign, true);

			} else {
				LayoutParams layoutParams = new LayoutParams(fieldW - MClientFunction.dip2px(activity, 50),
						LinearLayout.LayoutParams.FILL_PARENT);
				tx = new LinearLayout(tableRow.getContext());
				tx.setLayoutParams(layoutParams);
				((LinearLayout) tx).setOrientation(LinearLayout.HORIZONTAL);
				LayoutParams iconParams = new LayoutParams(33, 33);
				iconParams.gravity=Gravity.CENTER_VERTICAL;
				iconParams.setMargins(0, 5, 0, 5);
				for (int i = 0; i < iconCount; i++) {
					ImageView imageView = new ImageView(activity);
					imageView.destroyDrawingCache();
					imageView.setDrawingCacheEnabled(false);
					((LinearLayout) tx).addView(imageView, iconParams);
				}
			}
			fieldView = tx;
			layout.addView(fieldView);
			// The text and icon variants share one picker button, so the activity receives the
			// same id whichever way the options are shown.
			ImageButton imgCall = UICreator.createFormFieldSelector(tableRow.getContext(), fieldView,
					(android.R.drawable.ic_menu_more), onClickListener);
			imgCall.setOnFocusChangeListener(listener);
			layout.addView(imgCall);
			tableRow.addView(layout);
		}
			break;
		// Auth code: an editable box next to an image that is fetched asynchronously when the
		// field is built. setDataForEditForm leaves this type untouched.
		case 'N': // Auth code field
		{
			EditText tx = UICreator.createFormFieldEditValue(tableRow.getContext(), fieldW
					- MClientFunction.dip2px(activity, 50), true, false);
			fieldView = tx;
			UICreator.setFormFontAttr(tx, labelColor, labelSize, labelStyle, labelAlign, false);

			layout.addView(fieldView);

			final ImageView imageView = new ImageView(tableRow.getContext());
			imageView.setAdjustViewBounds(true);
			imageView.setMaxHeight(50);
			imageView.setMaxWidth(90);
			imageView.setScaleType(ScaleType.FIT_XY);
			// The image carries the input box as its tag.
			imageView.setTag(fieldView);
			imageView.setPadding(5, 2, 5, 9);
			layout.addView(imageView, new LayoutParams(MClientFunction.dip2px(activity, 90), MClientFunction.dip2px(activity, 50)));
			tableRow.addView(layout);

			// The request is keyed by the field's dto and field name. On success the returned
			// bytes are decoded into a Bitmap; decodeByteArray returns null for bytes it cannot
			// decode. Errors go to the listener's base onError.
			MServerDAO.getInstance().getAuthCodeAsync(FieldUtil.getFieldDto(appItem), FieldUtil.getFieldName(appItem),
					new DAOAsyncListener() {
						@Override
						public void onSuccess(DAOReturnObject returnObject) {
							byte[] code = (byte[]) returnObject.getReturnObject();

							Bitmap bm = BitmapFactory.decodeByteArray(code, 0, code.length);
							imageView.setImageBitmap(bm);
						}

						@Override
						public void onError(DAOReturnObject returnObject) {
							super.onError(returnObject);
						}

					});
		}
			break;
		// When read-only, the image field is an invisible ImageView that setDataForEditForm fills
		// through getImagePreView. When editable, it is a locked box showing the file name, next
		// to a gallery button.
		case 'S': // Image field
		{
			if (isRead) {
				ImageView tx = new ImageView(tableRow.getContext());
				fieldView = tx;
				tx.setFocusable(true);
				tx.setClickable(true);
				tx.setEnabled(true);
				tx.setVisibility(View.INVISIBLE);
				tx.setAdjustViewBounds(true);
				layout.addView(fieldView);
				tableRow.addView(layout);
			} else {
				View.OnClickListener onClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						View view = (View) v.getTag();
						if (activity instanceof ActivityEditForm) {
							((ActivityEditForm) activity).didSelectRowAtIndex(view.getId(), isRead);
						} else if (activity instanceof ActivityCustomForm) {
							((ActivityCustomForm) activity).didSelectRowAtIndex(view.getId(), isRead);
						}
					}
				};
				EditText tx = UICreator.createFormFieldEditValue(tableRow.getContext(), fieldW
						- MClientFunction.dip2px(activity, 50), true, true);
				fieldView = tx;
				UICreator.setFormFontAttr(tx, labelColor, labelSize, labelStyle, labelAlign, true);

				layout.addView(fieldView);
				ImageButton imgCall = UICreator.createFormFieldSelector(tableRow.getContext(), fieldView,
						(android.R.drawable.ic_menu_gallery), onClickListener);
				imgCall.setOnFocusChangeListener(listener);
				layout.addView(imgCall);
				tableRow.addView(layout);
			}
		}
			break;
		// Geo-location. Unlike the lookup and date handlers, this one forwards taps even when the
		// field is read-only, passing isRead along to the activity.
		case 'T': // Geo-Location field
		{
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View view = (View) v.getTag();
					if (activity instanceof ActivityEditForm) {
						((ActivityEditForm) activity).didSelectRowAtIndex(view.getId(), isRead);
					} else if (activity instanceof ActivityCustomForm) {
						((ActivityCustomForm) activity).didSelectRowAtIndex(view.getId(), isRead);
					}
				}
			};
			EditText tx = UICreator.createFormFieldEditValue(tableRow.getContext(), fieldW
					- MClientFunction.dip2px(activity, 50), true, true);
			fieldView = tx;
			UICreator.setFormFontAttr(tx, labelColor, labelSize, labelStyle, labelAlign, true);

			layout.addView(fieldView);
			ImageButton imgCall = UICreator.createFormFieldSelector(tableRow.getContext(), fieldView,
					(android.R.drawable.ic_menu_mylocation), onClickListener);
			imgCall.setOnFocusChangeListener(listener);
			layout.addView(imgCall);
			tableRow.addView(layout);
		}
			break;
		// Both file codes build the same locked name box and gallery button, and forward taps
		// regardless of isRead. setDataForEditForm shows one file name for 'J' and a joined list
		// for 'Y'.
		case 'J':
		case 'Y': // File fields
		{
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					View view = (View) v.getTag();
					if (activity instanceof ActivityEditForm) {
						((ActivityEditForm) activity).didSelectRowAtIndex(view.getId(), isRead);
					} else if (activity instanceof ActivityCustomForm) {
						((ActivityCustomForm) activity).didSelectRowAtIndex(view.getId(), isRead);
					}
				}
			};
			EditText tx = UICreator.createFormFieldEditValue(tableRow.getContext(), fieldW
					- MClientFunction.dip2px(activity, 50), true, true);
			fieldView = tx;
			UICreator.setFormFontAttr(tx, labelColor, labelSize, labelStyle, labelAlign, true);

			layout.addView(fieldView);
			ImageButton imgCall = UICreator.createFormFieldSelector(tableRow.getContext(), fieldView,
					(android.R.drawable.ic_menu_gallery), onClickListener);
			imgCall.setOnFocusChangeListener(listener);
			layout.addView(imgCall);
			tableRow.addView(layout);
		}
			break;
		// Unknown codes get a full-width box that is editable unless isRead, with the shared focus
		// listener.
		default:
		{
			EditText tx = UICreator.createFormFieldEditValue(tableRow.getContext(), fieldW, true, isRead);
			fieldView = tx;
			UICreator.setFormFontAttr(tx, labelColor, labelSize, labelStyle, labelAlign, isRead);
			tx.setOnFocusChangeListener(listener);
			layout.addView(fieldView);
			tableRow.addView(layout);
		}
			break;
		}
		// Returns the value view alone, not the row; callers pass it back into setDataForEditForm
		// for the same field item.
		return fieldView;
	}

	/**
	 * 
	 * @param activity
	 *            :The activity
	 * @param view
	 *            :The View of field
	 * @param appItem
	 *            :The item of field
	 * @param aData
	 *            :The data for field
	 * @param selectOptions
	 *            :The select options by field name, may be null
	 */
	public static void setDataForEditForm(final Activity activity, View view, final Map appItem, final Map aData, Map selectOptions) {
		// Any exception, such as a cast that does not match the view createFieldForEditForm built,
		// ends in a modal dialog whose button finishes the whole activity.
		try {
			final String fieldType = FieldUtil.getFieldType(appItem);
			switch (fieldType.charAt(0)) {
			case '1':
			case '2':
			{
				TextView tv = (TextView) view;
				tv.setText((((String) aData.get("value") == null ? "" : (String) aData.get("value"))));
			}
				break;
			// These codes display the "lbl" text, mirroring the list rule.
			case '3':
			case '4':
			case 'U':
			{
				EditText tv = (EditText) view;
				tv.setText(((String) aData.get("lbl") == null ? "" : (String) aData.get("lbl")));
			}

				break;
			case '5':
			case '6':
			case 'F':
			case '7':
			case 'E':
			case 'O':
			case '9':
			case 'Q':
			case 'A':
			case '8':
			case 'G':
			case 'C':
			case 'D':
			case 'T':
			{
				EditText tv = (EditText) view;
				String value = "0";
				if (aData.get("value") == null) {
					value = "0";
				} else {
					value = ((String) aData.get("value"));
				}
				Log.i("test", "FieldUI--->setDataForEditForm()--->v--->" + aData.get("v"));
				Log.i("test", "FieldUI--->setDataForEditForm()--->r--->" + aData.get("r"));
				Log.i("test", "FieldUI--->setDataForEditForm()--->value--->" + value);
				Log.i("test", "FieldUI--->setDataForEditForm()--->m--->" + aData.get("m"));
				// "r" is optional. When present it must be a Boolean, or the cast throws into the
				// catch. It is passed to the one-flag overload of setFormFontAttr, overriding the
				// read-only styling per record.
				if (aData.get("r") != null && !aData.get("r").equals("")) {
					UICreator.setFormFontAttr(tv, (boolean) aData.get("r"));
				}
				// The text itself falls back to "", not to the "0" prepared above.
				tv.setText((((String) aData.get("value") == null ? "" : (String) aData.get("value"))));
			}
				break;
			case 'B': // CheckBox field
			{
				CheckBox tr = (CheckBox) view;
				String value = (String) aData.get("value");
				// Anything other than null, "" or "0" checks the box, so "1", "2" and "true" are
				// all checked.
				if (value != null && !value.equals("") && !value.equals("0")) {
					tr.setChecked(true);
				} else {
					tr.setChecked(false);
				}
				// The listener is attached after setChecked, so the initial fill from this call
				// does not write back. Afterwards each toggle stores "1" or "0" straight into
				// aData, and the caller's record map sees the user's choice.
				tr.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton v, boolean isChecked) {
						if (isChecked) {
							aData.put("value", "1");
						} else {
							aData.put("value", "0");
						}
					}

				});
			}
				break;
			case 'H':
			case 'I':
			case 'K':
			case 'L': // Select option fields
			{
				Map<String, String> itemsFromJson = new HashMap<String, String>();
				if (view instanceof EditText) {
					EditText tv = (EditText) view;
				
					// A select option found in selectOptions under the field's name overrides the
					// one stored on the field item. With selectOptions null, or no entry for that
					// name, the field's own option is used.
					if(selectOptions!=null){
					Map selectOption = (Map) selectOptions.get(FieldUtil.getFieldName(appItem));
					if(selectOption!=null){
						itemsFromJson = FieldUtil.splitSelectItems2Map(selectOption);
					}else{
					itemsFromJson = FieldUtil.splitSelectItems2Map(FieldUtil.getFieldSelectOption(appItem));	
					}
					}else{
						itemsFromJson = FieldUtil.splitSelectItems2Map(FieldUtil.getFieldSelectOption(appItem));
					}
				
					tv.setText(FieldUtil.replaceMultItemLable(
							(String) aData.get("value") == null ? "" : (String) aData.get("value"), itemsFromJson));
				} else {
					LinearLayout layout = (LinearLayout) view;
					Map<String,String> imgList = new HashMap<String, String>();
					if(selectOptions!=null){
						Map selectOption = (Map) selectOptions.get(FieldUtil.getFieldName(appItem));
						if(selectOption!=null){
							imgList = FieldUtil.splitSelectIcons2Map(selectOption);
						}else{
						 imgList = FieldUtil.splitSelectIcons2Map(FieldUtil.getFieldSelectOption(appItem));	
						}
						}else{
							imgList = FieldUtil.splitSelectIcons2Map(FieldUtil.getFieldSelectOption(appItem));
						}
				
					List<String> imgs = FieldUtil.replaceMultIconsIndex(
							(String) aData.get("value") == null ? "" : (String) aData.get("value"), imgList);
					// Same slot rule as the list path: slots past the end of the list or with a
					// null name are cleared. Icons here are set as background resources, while the
					// list path sets image resources.
					for (int i = 0; i < layout.getChildCount(); i++) {
						ImageView img = (ImageView) layout.getChildAt(i);
						if(i >= imgs.size()) img.setBackgroundResource(0);
						else if (imgs.get(i) == null)
							img.setBackgroundResource(0);
						else {
							img.setBackgroundResource(DrawableContainer.getInstance().getDrawable(imgs.get(i)));
						   
						}
					}
				}

			}
				break;
			// Shows the first attached file's name, or nothing when "fi" is missing or empty.
			case 'J':
			{
				EditText tr = (EditText) view;
				List fileInfos = (List) aData.get("fi");
				Map fileInfo = null;
				if (fileInfos != null && fileInfos.size() > 0) {
					fileInfo = (Map) fileInfos.get(0);
				}
				if (fileInfo == null) {
					tr.setText("");
				} else {
					tr.setText(((String) fileInfo.get("fname") == null ? "" : (String) fileInfo.get("fname")));
				}
			}
				break;
			// Nothing to fill; the auth code image was requested when the field was built.
			case 'N':
				break;
			case 'S': // Image field
			{
				// The view's class reflects the read-only choice made at build time: an EditText
				// shows the file name, an ImageView loads a preview.
				if(view instanceof EditText){
					EditText tr = (EditText) view;
					List fileInfos = (List) aData.get("fi");
					Map fileInfo = null;
					if (fileInfos != null && fileInfos.size() > 0) {
						fileInfo = (Map) fileInfos.get(0);
					}
					if (fileInfo == null) {
						tr.setText("");
					} else {
						tr.setText(((String) fileInfo.get("fname") == null ? "" : (String) fileInfo.get("fname")));
					}
				}else if (view instanceof ImageView) {
					ImageView tr = (ImageView) view;
					// In this form the data source comes only from the record's "df", not from the
					// file info.
					String df = (String) aData.get("df");
				     List fileInfos = (List) aData.get("fi");
	                 Map fileInfo = null;
	               if (fileInfos != null && fileInfos.size() > 0) {
		              fileInfo = (Map) fileInfos.get(0);
				}
				   if(fileInfo!=null){
					String url = (String) fileInfo.get("lcn");
					if(url!=null){
						// Preview width is the screen width minus 83 dp, or minus 3 px for "lbls"
						// "1" or "2".
						int titleFielW = MClientFunction.getWidthPixels()
								- MClientFunction.dip2px(view.getContext(), 83);
						if (appItem.containsKey("lbls")
								&& (appItem.get("lbls").equals("1") || appItem.get("lbls").equals("2"))) {
							titleFielW = MClientFunction.getWidthPixels() - 3;
						}
						String subtitle_fieldname = "";
						subtitle_fieldname = (String) fileInfo.get("fname") == null ? "" : (String) fileInfo.get("fname");
						// Any host that is not an ActivityEditForm is cast to ActivityCustomForm.
						// A third activity class throws ClassCastException here, which the catch
						// turns into the closing dialog.
						if (activity instanceof ActivityEditForm) {
							((ActivityEditForm) activity)
									.getImagePreView("download", df, subtitle_fieldname, url, tr, titleFielW);
						} else {
							((ActivityCustomForm) activity).getImagePreView("download", df, subtitle_fieldname, url, tr,
									titleFielW);
						}
					}
				}
				}

			}
				break;
			// Joins every non-empty file name with commas. For example, names "a.pdf", "" and
			// "b.png" give "a.pdf,b.png". A missing "fi" list or one with no names clears the box.
			case 'Y': // Multiple Files field
			{
				EditText tr = (EditText) view;
				List fileInfos = (List) aData.get("fi");
				String fiStr = "";
				if (fileInfos != null) {
					for (int i = 0; i < fileInfos.size(); i++) {
						Map fileInfo = (Map) fileInfos.get(i);
						if (fileInfo.get("fname") != null && !fileInfo.get("fname").equals("")) {
							fiStr += fileInfo.get("fname") + ",";
						}
					}
				}
				if (fiStr.equals("")) {
					tr.setText("");
				} else {
					// Drops the comma left after the last name.
					fiStr = fiStr.substring(0, fiStr.length() - 1);
					tr.setText(fiStr);
				}

			}
				break;
			default: {
				EditText tv = (EditText) view;
				tv.setText((((String) aData.get("value") == null ? "" : (String) aData.get("value"))));
			}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The dialog shows the exception text, and its only button finishes the activity.
			new AlertDialog.Builder(activity).setTitle("错误信息").setMessage(e.toString())
					.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {
							activity.finish();
						}
					}).show();
		}
	}

	/**
	 * 
	 * @param activity
	 *            :The activity
	 * @param tableLayout
	 *            :The container the field row is added to
	 * @param appItem
	 *            :The item of field
	 * @return View :The value view of the field
	 */
	public static View createFieldForViewForm(final ActivityViewForm activity, ViewGroup tableLayout, Map appItem) {
		// The row is built as in createFieldForEditForm, but with no required marker and no focus
		// listener, since this form is display-only.
		LinearLayout tableRow = null;
		if (appItem.containsKey("lbls")) {
			tableRow = new LinearLayout(activity);
			tableRow.setOrientation(LinearLayout.HORIZONTAL);
			if (appItem.get("lbls").equals("1")) {
				tableRow.setOrientation(LinearLayout.VERTICAL);
			}
		} else {
			tableRow = new TableRow(activity);
		}
		int labelColor = FieldUtil.getFormFieldFontColor(appItem);
		float labelSize = FieldUtil.getFormFieldFontSize(appItem);
		String labelStyle = FieldUtil.getFormFieldFontStyle(appItem);
		int labelAlign = FieldUtil.getFormFiledAlign(appItem);

		int color = FieldUtil.getFormFieldLabelColor(appItem);
		float size = FieldUtil.getFormFieldLabelSize(appItem);
		String family = FieldUtil.getFormFieldLabelStyle(appItem);

		TextView labelField = UICreator.createFormFieldLabel(tableRow.getContext(), FieldUtil.getFieldLabel(appItem),
				FieldUtil.getFieldLabelWidth(activity, appItem), color, size, family);
		// Centres the label and value vertically within the row.
		tableRow.setGravity(Gravity.CENTER_VERTICAL);
		tableRow.addView(labelField);
		tableLayout.addView(tableRow, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// The view form reserves 83 dp for the label, or only 3 dp for "lbls" "1" or "2".
		int fieldW = MClientFunction.getWidthPixels() - MClientFunction.dip2px(activity, 83);
		if (appItem.containsKey("lbls") && (appItem.get("lbls").equals("1") || appItem.get("lbls").equals("2"))) {
			fieldW = MClientFunction.getWidthPixels() - MClientFunction.dip2px(activity, 3);
		}
		View fieldView = null;
		LinearLayout layout = new LinearLayout(tableRow.getContext());
		String fieldType = FieldUtil.getFieldType(appItem);
		// The configured image width and height, used only by the image branch below.
		int iconW = FieldUtil.getFieldImgW(appItem);
		int iconH = FieldUtil.getFieldImgH(appItem);
		switch (fieldType.charAt(0)) {
		// Type '0' is rendered as HTML in a web view, which setDataForViewForm loads.
		case '0': // HTML field
		{
			fieldView = UICreator.createFormFiledWebViewValue(tableRow.getContext());
			layout.addView(fieldView);
			tableRow.addView(layout);
		}
			break;
		case '1':
		case '3':
		case '4':
		case 'U':
		case '5':
		{
			TextView tx = UICreator.createFormFiledTextValue(tableRow.getContext(), fieldW, true);
			fieldView = tx;
			UICreator.setFormFontAttr(tx, labelColor, labelSize, labelStyle, labelAlign);
			layout.addView(fieldView);
			tableRow.addView(layout);
		}
			break;
		case '2':
		case '6':
		case '7':
		case 'O':
		case 'C':
		case 'D':
		case 'E':
		case 'F':
		{
			TextView tv = UICreator.createFormFiledTextValue(tableRow.getContext(), fieldW, true);
			fieldView = tv;
			UICreator.setFormFontAttr(tv, labelColor, labelSize, labelStyle, labelAlign);
			layout.addView(fieldView);
			tableRow.addView(layout);

		}
			break;
		case 'Q':
		case 'A': // Email field
		case '9':
		{
			int imgId;
			// The icon test compares the whole type string, not its first character, so a longer
			// type beginning with 'A' gets the call icon.
			if (fieldType.equals("A")) {
				imgId = android.R.drawable.ic_menu_send;
			} else {
				imgId = android.R.drawable.ic_menu_call;
			}
			// Taps pass the id of the View stored as the button's tag to ActivityViewForm's
			// one-argument didSelectRowAtIndex; there is no read-only check because the whole form
			// is view-only.
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					View view = (View) v.getTag();
					activity.didSelectRowAtIndex(view.getId());
				}
			};
			EditText tx = UICreator.createFormFieldEditValue(tableRow.getContext(), fieldW
					- MClientFunction.dip2px(activity, 50), true, true);
			fieldView = tx;
			UICreator.setFormFontAttr(tx, labelColor, labelSize, labelStyle, labelAlign, true);
			layout.addView(fieldView);
			ImageButton imgCall = UICreator.createFormFieldSelector(tableRow.getContext(), fieldView,
					imgId, onClickListener);
			layout.addView(imgCall);
			tableRow.addView(layout);
		}
			break;
		case '8':
		case 'G':
		{
			// A full-width locked box. Its third argument is false, unlike the other branches here
			// that pass true.
			EditText tx = UICreator.createFormFieldEditValue(tableRow.getContext(), fieldW, false, true);
			fieldView = tx;
			UICreator.setFormFontAttr(tx, labelColor, labelSize, labelStyle, labelAlign, true);
			layout.addView(fieldView);
			tableRow.addView(layout);
		}
			break;
		case 'B': // CheckBox field
		{
			CheckBox tx = new CheckBox(tableRow.getContext());
			// Disabled so the checkbox only displays the stored value.
			tx.setEnabled(false);
			tx.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			layout.addView(tx);
			tableRow.addView(layout);
			fieldView = tx;
		}
			break;
		case 'H':
		case 'I':
		case 'K':
		case 'L': { // Select option fields
			// Same text-or-icon choice as the edit form. In icon mode the row keeps its natural
			// width instead of the narrowed field width.
			int iconCount = FieldUtil.getFieldOptionsType(appItem); // iconCount==0,Text;iconCount!=0,Icon
			View tx = null;
			if (iconCount == 0) {
				tx = UICreator.createFormFiledTextValue(tableRow.getContext(), fieldW, true);
				fieldView = tx;
				UICreator.setFormFontAttr((TextView) tx, labelColor, labelSize, labelStyle, labelAlign);
				layout.addView(fieldView);
				tableRow.addView(layout);
			} else {
				tx = new LinearLayout(tableRow.getContext());
				((LinearLayout) tx).setOrientation(LinearLayout.HORIZONTAL);
				LayoutParams iconParams = new LayoutParams(33, 33);
				iconParams.gravity =Gravity.CENTER_VERTICAL;
				iconParams.setMargins(0, 5, 0, 5);
				for (int i = 0; i < iconCount; i++) {
					ImageView imageView = new ImageView(activity);
					imageView.destroyDrawingCache();
					imageView.setDrawingCacheEnabled(false);
					((LinearLayout) tx).addView(imageView, iconParams);
				}
				fieldView = tx;
				layout.addView(fieldView);
				tableRow.addView(layout);
			}

		}
			break;
		case 'J': // File attachment field
		{
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					View view = (View) v.getTag();
					activity.didSelectRowAtIndex(view.getId());
				}
			};
			EditText tx = UICreator.createFormFieldEditValue(tableRow.getContext(), fieldW
					- MClientFunction.dip2px(activity, 50), true, true);
			fieldView = tx;
			UICreator.setFormFontAttr(tx, labelColor, labelSize, labelStyle, labelAlign, true);
			layout.addView(fieldView);
			// The file attachment button uses a play icon; multiple-file fields below use the
			// gallery icon.
			ImageButton imgCall = UICreator.createFormFieldSelector(tableRow.getContext(), fieldView,
					(android.R.drawable.ic_media_play), onClickListener);
			layout.addView(imgCall);
			tableRow.addView(layout);
		}
			break;
		case 'Y': // Multiple Files field
		{
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					View view = (View) v.getTag();
					activity.didSelectRowAtIndex(view.getId());
				}
			};
			EditText tx = UICreator.createFormFieldEditValue(tableRow.getContext(), fieldW
					- MClientFunction.dip2px(activity, 50), true, true);
			fieldView = tx;
			UICreator.setFormFontAttr(tx, labelColor, labelSize, labelStyle, labelAlign, true);
			layout.addView(fieldView);
			ImageButton imgCall = UICreator.createFormFieldSelector(tableRow.getContext(), fieldView,
					(android.R.drawable.ic_menu_gallery), onClickListener);
			layout.addView(imgCall);
			tableRow.addView(layout);
		}
			break;
		case 'T': // Geo-Location field
		{
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					View view = (View) v.getTag();
					activity.didSelectRowAtIndex(view.getId());
				}
			};
			EditText tx = UICreator.createFormFieldEditValue(tableRow.getContext(), fieldW
					- MClientFunction.dip2px(activity, 50), true, true);
			fieldView = tx;
			UICreator.setFormFontAttr(tx, labelColor, labelSize, labelStyle, labelAlign, true);
			layout.addView(fieldView);
			ImageButton imgCall = UICreator.createFormFieldSelector(tableRow.getContext(), fieldView,
					(android.R.drawable.ic_menu_mylocation), onClickListener);
			layout.addView(imgCall);
			tableRow.addView(layout);
		}
			break;
		case 'S': // Image field
		{
			// Starts invisible. Whatever getImagePreView does with the view later decides what is
			// shown, since setDataForViewForm hands this view to it.
			final ImageView valueView = new ImageView(tableRow.getContext());
			fieldView = valueView;
			valueView.setFocusable(true);
			valueView.setClickable(true);
			valueView.setEnabled(true);
			valueView.setVisibility(View.INVISIBLE);
			valueView.setAdjustViewBounds(true);
			LinearLayout layout1 = new LinearLayout(tableRow.getContext());
			layout1.setOrientation(LinearLayout.HORIZONTAL);
			LayoutParams layoutParams;
			// A configured size is used only when both sides are non-zero. For example, iconW 120
			// and iconH 80 give a 120 by 80 dp box, while iconW 0 falls back to wrap content.
			if (iconW == 0 || iconH == 0) {
				layoutParams =
						new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			} else {
				layoutParams = new LayoutParams(MClientFunction.dip2px(tableRow.getContext(), iconW),
						MClientFunction.dip2px(tableRow.getContext(), iconH));
			}
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			layout1.addView(fieldView, layoutParams);
			// The image's own id is forwarded on tap; no tag lookup is needed because it is its
			// own target.
			valueView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.didSelectRowAtIndex(valueView.getId());
				}

			});
			layout.addView(layout1);
			tableRow.addView(layout);
		}
			break;
		default:
		{
			TextView tx = UICreator.createFormFiledTextValue(tableRow.getContext(), fieldW, true);
			fieldView = tx;
			UICreator.setFormFontAttr(tx, labelColor, labelSize, labelStyle, labelAlign);
			layout.addView(fieldView);
			tableRow.addView(layout);
		}
			break;
		}
		return fieldView;
	}

	/**
	 * 
	 * @param activity
	 *            :The activity
	 * @param view
	 *            :The View of field
	 * @param appItem
	 *            :The item of field
	 * @param aData
	 *            :The data for field
	 * @param selectOptions
	 *            :The select options by field name, may be null
	 */
	public static void setDataForViewForm(final Activity activity, View view, final Map appItem, final Map aData, final Map selectOptions) {
		// As in setDataForEditForm, any failure ends in a dialog that finishes the activity.
		try {
			final String fieldType = FieldUtil.getFieldType(appItem);
			switch (fieldType.charAt(0)) {
			case '0':
			{
				// A missing HTML value loads as an empty page.
				String value="";
				if ((String) aData.get("value") != null) {
					value=(String) aData.get("value");
				}
				new Html.ImageGetter() {

					public Drawable getDrawable(String source) {
						Drawable drawable1 = null;
						try {
							drawable1 = Drawable.createFromStream(new URL(source).openStream(),"tmp.jpg");
							Log.i("drawable1", "drawable1"+drawable1);
							drawable1.setBounds(0, 0, drawable1.getIntrinsicWidth(),  drawable1.getIntrinsicHeight());

						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

						return drawable1;
					}
				};
				Log.i("aData.value", value);
				WebView webView= (WebView) view;

				// Zoom is enabled with built-in controls and the far default density, so wide HTML
				// can be zoomed out to fit.
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setDefaultZoom(ZoomDensity.FAR);
				webView.getSettings().setBuiltInZoomControls(true);
				// With a null base URL, relative links and images in the HTML have nothing to
				// resolve against.
				webView.loadDataWithBaseURL(null, value, "text/html", "UTF-8", null);
			}
				break;
			case '1':
			case '2':
			case 'C':
			case 'Q':
			case '5':
			case '6':
			case 'F':
			case 'E':
			case 'T':
			case '9':
			case 'A':
			case 'O':
			case 'G':
			case 'D':
			case '7':
			case '8':
			{
				// The cast is to TextView, so it also accepts the EditText boxes that
				// createFieldForViewForm builds for email, phone and date codes.
				TextView tv = (TextView) view;
				tv.setText((((String) aData.get("value") == null ? "" : (String) aData.get("value"))));
			}
				break;
			case '3':
			case '4':
			case 'U': {
				TextView tv = (TextView) view;
				tv.setText((((String) aData.get("lbl") == null ? "" : (String) aData.get("lbl"))));
			}
				break;
			// Same checked rule as the edit form, but no listener is attached, because the view
			// form's checkbox is disabled.
			case 'B': {
				CheckBox tr = (CheckBox) view;
				String value = (String) aData.get("value");
				if (value != null && !value.equals("") && !value.equals("0")) {
					tr.setChecked(true);
				} else {
					tr.setChecked(false);
				}

			}
				break;
			case 'H':
			case 'I':
			case 'K':
			case 'L': {
				Map<String, String> itemsFromJson = new HashMap<String, String>();
				// Same override rule as the edit form: options from selectOptions under the field
				// name win, and the field's own option is the fallback.
				if (view instanceof TextView) {
					TextView tv = (TextView) view;
					
					if(selectOptions!=null){
						Map selectOption = (Map) selectOptions.get(FieldUtil.getFieldName(appItem));
						if(selectOption!=null){
							itemsFromJson = FieldUtil.splitSelectItems2Map(selectOption);
						}else{
						itemsFromJson = FieldUtil.splitSelectItems2Map(FieldUtil.getFieldSelectOption(appItem));	
						}
						}else{
							itemsFromJson = FieldUtil.splitSelectItems2Map(FieldUtil.getFieldSelectOption(appItem));
						}
					
					tv.setText(FieldUtil.replaceMultItemLable(
							(String) aData.get("value") == null ? "" : (String) aData.get("value"), itemsFromJson));
				} else {
					LinearLayout layout = (LinearLayout) view;
					Map<String,String> imgList = new HashMap<String, String>();
					if(selectOptions!=null){
						Map selectOption = (Map) selectOptions.get(FieldUtil.getFieldName(appItem));
						if(selectOption!=null){
							imgList = FieldUtil.splitSelectIcons2Map(selectOption);
						}else{
						 imgList = FieldUtil.splitSelectIcons2Map(FieldUtil.getFieldSelectOption(appItem));	
						}
						}else{
							imgList = FieldUtil.splitSelectIcons2Map(FieldUtil.getFieldSelectOption(appItem));
						}
					
					List<String> imgs = FieldUtil.replaceMultIconsIndex(
							(String) aData.get("value") == null ? "" : (String) aData.get("value"), imgList);
					// Fills icon slots as the edit form does, clearing any slot past the end of
					// the list or with a null name.
					for (int i = 0; i < layout.getChildCount(); i++) {
						ImageView img = (ImageView) layout.getChildAt(i);
						if(i >=imgs.size())img.setBackgroundResource(0);
						else if (imgs.get(i) == null)
							img.setBackgroundResource(0);
						else {
							img.setBackgroundResource(DrawableContainer.getInstance().getDrawable(imgs.get(i)));
						}
					}
				}

			}
				break;
			case 'J': {
				EditText tr = (EditText) view;
				List fileInfos = (List) aData.get("fi");
				Map fileInfo = null;
				if (fileInfos != null && fileInfos.size() > 0) {
					fileInfo = (Map) fileInfos.get(0);
				}
				if (fileInfo == null) {
					tr.setText("");
				} else {
					tr.setText(((String) fileInfo.get("fname") == null ? "" : (String) fileInfo.get("fname")));
				}
			}
				break;
			case 'S': {
				ImageView tr = (ImageView) view;
				List fileInfos = (List) aData.get("fi");
				Map fileInfo = null;
				if (fileInfos != null && fileInfos.size() > 0) {
					fileInfo = (Map) fileInfos.get(0);
				}
				if(fileInfo!=null){
					String url = (String) fileInfo.get("lcn");
					if(url!=null){
						// Here 83 is subtracted as raw pixels, not through dip2px, so the preview
						// width differs from the edit form's on dense screens.
						int titleFielW = MClientFunction.getWidthPixels()
								- 83;
						if (appItem.containsKey("lbls")
								&& (appItem.get("lbls").equals("1") || appItem.get("lbls").equals("2"))) {
							titleFielW = MClientFunction.getWidthPixels() - 3;
						}
						// The file info's data source takes precedence over the record's
						String df = "";
						if (aData.get("df") != null) {
							df = (String) aData.get("df");
						}
						if (fileInfo.get("df") != null) {
							df = (String) fileInfo.get("df");
						}
						String subtitle_fieldname = "";
						subtitle_fieldname = (String) fileInfo.get("fname") == null ? "" : (String) fileInfo.get("fname");
						((ActivityViewForm) activity)
								.getImagePreView("download", df, subtitle_fieldname, url, tr, titleFielW);
					}
				}
				

			}
				break;
			// Same comma join as the edit form: non-empty names only, with the trailing comma
			// removed.
			case 'Y': {
				EditText tr = (EditText) view;
				List fileInfos = (List) aData.get("fi");
				String fiStr = "";
				if (fileInfos != null) {
					for (int i = 0; i < fileInfos.size(); i++) {
						Map fileInfo = (Map) fileInfos.get(i);
						if (fileInfo.get("fname") != null && !fileInfo.get("fname").equals("")) {
							fiStr += fileInfo.get("fname") + ",";
						}
					}
				}
				if (fiStr.equals("")) {
					tr.setText("");
				} else {
					fiStr = fiStr.substring(0, fiStr.length() - 1);
					tr.setText(fiStr);
				}
			}
				break;
			default: {
				TextView tv = (TextView) view;
				tv.setText((((String) aData.get("value") == null ? "" : (String) aData.get("value"))));
			}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike the edit form, the dialog title comes from a string resource.
			new AlertDialog.Builder(activity).setTitle(R.string.alert_info).setMessage(e.toString())
					.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {
							activity.finish();
						}
					}).show();
		}
	}

	/**
	 * 
	 * @param activity
	 *            :The ActivityQueryForm
	 * @param tableLayout
	 *            :The container the field is added to
	 * @param queryField
	 *            :The query field
	 * @return View :The value view of the field
	 */
	public static View createFieldForQueryForm(final ActivityQueryForm activity, ViewGroup tableLayout,
			QueryField queryField) {
		// Unlike the edit and view forms, there is no row wrapper. The label, the mode text and
		// the value view are each added straight into tableLayout, in that order.
		final String fieldType = FieldUtil.getFieldType(queryField.getItem());
		TextView labelField = UICreator.createQueryFormFieldLabel(tableLayout.getContext(), queryField);
		tableLayout.addView(labelField);
		TextView modeField = UICreator.createQueryFormMode(tableLayout.getContext(), queryField);

		tableLayout.addView(modeField);

		// Forwards focus changes to ActivityQueryForm; the date, select and lookup branches attach
		// it to the picker button, not to the text box.
		View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				activity.onFocusChange(v, hasFocus);
			}
		};

		View fieldView = null;
		// Query values get the screen width minus 120 dp, and picker boxes take another 40 dp off
		// for the button.
		int fieldW = MClientFunction.getWidthPixels() - MClientFunction.dip2px(activity, 120);
		switch (fieldType.charAt(0)) {
		case '1':
		case '2': {
			EditText tx = new EditText(tableLayout.getContext());
			fieldView = tx;
			tx.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			tx.setWidth(fieldW);
			// Grey text for these codes, which the other query branches do not set.
			tx.setTextColor(Color.GRAY);
			tx.setSingleLine(true);
			tx.setOnFocusChangeListener(listener);
			tableLayout.addView(fieldView);
		}
			break;
		case 'B': {
			CheckBox tx = new CheckBox(tableLayout.getContext());
			tx.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			tx.setOnFocusChangeListener(listener);
			tableLayout.addView(tx);
			fieldView = tx;
		}
			break;
		case '8':
		case 'G': {
			// Same as the first query branch but neither single-line nor grey.
			EditText tx = new EditText(tableLayout.getContext());
			fieldView = tx;
			tx.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			tx.setWidth(fieldW);
			tx.setOnFocusChangeListener(listener);
			tableLayout.addView(fieldView);
		}
			break;
		case 'A':
		case 'Q':
		case '9':
		case 'O':
		case '6':
		case '7':
		case 'E':
		case 'F':
		// Directly typed criteria. The inner switch sets the keyboard per code, and 'F' and '5'
		// keep the default.
		case '5': {
			EditText tx = new EditText(tableLayout.getContext());
			fieldView = tx;
			tx.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			tx.setWidth(fieldW);
			tx.setSingleLine(true);
			tx.setOnFocusChangeListener(listener);
			switch (fieldType.charAt(0)) {
			case 'E':
			case '6':
			case '7':
				tx.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case '9':
			case 'Q':
				tx.setInputType(InputType.TYPE_CLASS_PHONE);
				break;
			case 'A':
				tx.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				break;
			case 'O':
				tx.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				break;

			}
			tableLayout.addView(fieldView);
		}
			break;
		// Dates are picked, not typed. The click passes the id of the View stored as the button's
		// tag to the activity, with no read-only check.
		case 'C':
		case 'D': {
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					View view = (View) v.getTag();
					activity.didSelectRowAtIndex(view.getId());
				}
			};
			LinearLayout layout = new LinearLayout(tableLayout.getContext());
			EditText tx = UICreator.createFormFieldEditValue(tableLayout.getContext(), fieldW
					- MClientFunction.dip2px(activity, 40), true, true);
			fieldView = tx;
			layout.addView(fieldView);
			ImageButton imgCall = UICreator.createFormFieldSelector(tableLayout.getContext(), fieldView,
					(android.R.drawable.ic_menu_my_calendar), onClickListener);

			imgCall.setOnFocusChangeListener(listener);
			layout.addView(imgCall);
			tableLayout.addView(layout);
		}
			break;
		case 'H':
		case 'I':
		case 'K':
		case 'L': {
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View view = (View) v.getTag();
					activity.didSelectRowAtIndex(view.getId());
				}
			};
			LinearLayout layout = new LinearLayout(tableLayout.getContext());
			EditText tx = UICreator.createFormFieldEditValue(tableLayout.getContext(), fieldW
					- MClientFunction.dip2px(activity, 40), true, true);
			fieldView = tx;
			layout.addView(fieldView);
			ImageButton imgCall = UICreator.createFormFieldSelector(tableLayout.getContext(), fieldView,
					(android.R.drawable.ic_menu_more), onClickListener);
			imgCall.setOnFocusChangeListener(listener);
			layout.addView(imgCall);
			tableLayout.addView(layout);
		}
			break;
		// Image and file criteria share a gallery picker, and their button has no focus listener.
		case 'S':
		case 'J':
		case 'Y': {
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View view = (View) v.getTag();
					activity.didSelectRowAtIndex(view.getId());
				}
			};
			LinearLayout layout = new LinearLayout(tableLayout.getContext());
			EditText tx = UICreator.createFormFieldEditValue(tableLayout.getContext(), fieldW
					- MClientFunction.dip2px(activity, 40), true, true);
			fieldView = tx;
			layout.addView(fieldView);
			ImageButton imgCall = UICreator.createFormFieldSelector(tableLayout.getContext(), fieldView,
					(android.R.drawable.ic_menu_gallery), onClickListener);
			layout.addView(imgCall);
			tableLayout.addView(layout);
		}
			break;
		case '3':
		case '4':
		case 'U':
		{
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View view = (View) v.getTag();
					activity.didSelectRowAtIndex(view.getId());
				}
			};
			LinearLayout layout = new LinearLayout(tableLayout.getContext());
			EditText tx = UICreator.createFormFieldEditValue(tableLayout.getContext(), fieldW
					- MClientFunction.dip2px(activity, 40), true, true);
			fieldView = tx;
			layout.addView(fieldView);
			ImageButton imgCall = UICreator.createFormFieldSelector(tableLayout.getContext(), fieldView,
					(android.R.drawable.ic_menu_search), onClickListener);
			imgCall.setOnFocusChangeListener(listener);
			layout.addView(imgCall);
			tableLayout.addView(layout);
		}
			break;
		// Unknown codes get a plain single-line box with the focus listener.
		default: {
			EditText tx = new EditText(tableLayout.getContext());
			fieldView = tx;
			tx.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			tx.setWidth(fieldW);
			tx.setSingleLine(true);
			tx.setOnFocusChangeListener(listener);
			tableLayout.addView(fieldView);
		}
			break;
		}
		return fieldView;
	}

	/**
	 * 
	 * @param activity
	 *            :The activity
	 * @param view
	 *            :The View of field
	 * @param queryField
	 *            :The query field holding the value
	 */
	public static void setDataForQueryForm(final Activity activity, View view, final QueryField queryField) {
		// The value comes from the QueryField object, not from a record map.
		try {
			queryField.getField();
			Map map = (Map) queryField.getItem().get("rfld");
			// The type is read from the query field's item, the same source
			// createFieldForQueryForm used, so the casts below match the views it built.
			switch (FieldUtil.getFieldType(queryField.getItem()).charAt(0)) {
			case '1':
			case 'C':
			case 'Q':
			case '5':
			case '6':
			case 'F':
			case 'E':
			case '9':
			case 'A':
			case 'O':
			case 'G':
			case 'T':
			case 'D':
			case '7':
			case '2':
			case '8':
			{
				EditText tr = (EditText) view;
				// A null value shows as an empty box.
				tr.setText(queryField.getFieldValue()==null?"":queryField.getFieldValue());
			}
				break;
			case '3':
			case '4':
			case 'U':
			{
				EditText tr = (EditText) view;
				// These codes show the query field's label rather than its value.
				tr.setText(queryField.getLabel()==null?"":queryField.getLabel());
			}
				break;
			case 'B': {
				CheckBox tr = (CheckBox) view;
				String value1 ;
				// Null is treated as "0". The box is checked only for a non-null, non-empty value
				// other than "0".
				if (queryField.getFieldValue() == null) {
					value1 = "0";
				}else{
					value1 = queryField.getFieldValue();
				}

				if (queryField.getFieldValue() != null && !queryField.getFieldValue().equals("")&& !value1.equals("0")) {
					tr.setChecked(true);
				} else {
					tr.setChecked(false);
				}
				// Toggling stores "1" or "0" back into the QueryField, so the criterion follows
				// the checkbox without any extra read step.
				tr.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton v, boolean isChecked) {
						if (isChecked) {
							queryField.setFieldValue("1");
						} else {
							queryField.setFieldValue("0");
						}
					}

				});
			}
				break;
			case 'H':
			case 'I':
			case 'K':
			case 'L': {
				EditText tv = (EditText) view;
				// Options come only from the query field's item; there is no selectOptions
				// override in the query form.
				Map<String, Object> opMap = FieldUtil.getFieldSelectOption(queryField.getItem());
				Map<String, String> itemsFromJson = FieldUtil.splitSelectItems2Map(opMap);
				tv.setText(FieldUtil.replaceMultItemLable(
						queryField.getFieldValue() == null ? "" : queryField.getFieldValue(), itemsFromJson));
			}
				break;
			// Image and file criteria show the label, like the lookup codes.
			case 'S':
			case 'J':
			case 'Y':
			{
				EditText tv = (EditText) view;
				tv.setText(queryField.getLabel()==null?"":queryField.getLabel());
			}
				break;
			default: {
				EditText tv = (EditText) view;
				tv.setText(queryField.getFieldValue()==null?"":queryField.getFieldValue());
			}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Failures show the exception text in a dialog whose button finishes the query
			// activity.
			new AlertDialog.Builder(activity).setTitle(R.string.alert_info).setMessage(e.toString())
					.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {
							activity.finish();
						}
					}).show();
		}
	}

}
