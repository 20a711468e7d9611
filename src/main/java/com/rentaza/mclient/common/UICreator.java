/*
 * Creates and styles the views that screens build in code: title bar, shortcut bar, paging
 * controls, list views, form fields, tabs, query rows and PIN dialogs. Every method is static and
 * builds new widgets on each call, so no view is shared between callers. Skin resources are looked
 * up through SkinUtil at call time, so they follow whatever skin ChangeSkin last set. A font size
 * of -1 means the default size is kept.
 */
package com.rentaza.mclient.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quasaren.mclient.activity.R;
import com.rentaza.mclient.activity.adapter.MClientShortcutBarAdapter;
import com.rentaza.mclient.model.QueryField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the views the activities create in code. Colours and backgrounds come from the current
 * skin through SkinUtil. A font colour of Color.WHITE is FieldUtil's "not configured" value, so it
 * is replaced by the skin's colour.
 */
public class UICreator {
	/**
	 * Only static factories; the class is never instantiated.
	 */
	private UICreator() {

	}

	/**
	 * 设置标题栏：标题、返回按钮（关闭当前界面）、右侧按钮（rightText为null时隐藏）
	 * @return 右侧按钮
	 */
	public static Button setTitleView(final Activity activity, String title, boolean showLeft, String rightText,
			View.OnClickListener listener) {
		// These lookups need a content view that already holds title_background, TitleText,
		// LeftButton and RightButton; findViewById returns null otherwise.
		activity.findViewById(R.id.title_background).setBackgroundResource(SkinUtil.getDrawableId("title_bg"));
		TextView titleText = (TextView) activity.findViewById(R.id.TitleText);
		titleText.setText(title);
		titleText.setTextColor(SkinUtil.getColor(activity, "title_txt"));

		Button leftButton = (Button) activity.findViewById(R.id.LeftButton);
		if (showLeft) {
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setText("返回");
			leftButton.setBackgroundResource(SkinUtil.getDrawableId("title_left_btn_bg"));
			leftButton.setTextColor(SkinUtil.getColor(activity, "left_btn_txt"));
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click is reported first, then this activity finishes.
					MClientFunction.notifyClicked(activity);
					activity.finish();
				}
			});
		} else {
			leftButton.setVisibility(View.GONE);
		}

		Button rightButton = (Button) activity.findViewById(R.id.RightButton);
		if (rightText != null) {
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setText(rightText);
			rightButton.setBackgroundResource(SkinUtil.getDrawableId("title_right_btn_bg"));
			rightButton.setTextColor(SkinUtil.getColor(activity, "right_btn_txt"));
			// The caller's listener is attached as given. A hidden button is still returned.
			rightButton.setOnClickListener(listener);
		} else {
			rightButton.setVisibility(View.GONE);
		}
		return rightButton;
	}

	/**
	 * 快捷栏：总是返回id为viewId的View，没有快捷栏时为GONE
	 */
	public static View createShortcutBar(Activity activity, int viewId, boolean hasShortcutBar,
			boolean hasMoreShortcutItem, List<Map<String, Object>> shortcutField,
			AdapterView.OnItemClickListener listener) {
		GridView shortcutBar = new GridView(activity);
		shortcutBar.setId(viewId);
		if (hasShortcutBar || (shortcutField != null)) {
			// The shortcut bar shows at most four columns.
			shortcutBar.setNumColumns((shortcutField.size() <= 4) ? shortcutField.size() : 4);
			shortcutBar.setVerticalScrollBarEnabled(false);
			shortcutBar.setHorizontalScrollBarEnabled(true);
			shortcutBar.setPadding(2, 2, 2, 1);
			// Example: 2 items give 2 columns; 6 items give 4 columns, and with
			// hasMoreShortcutItem the adapter fills them with items 0 to 2 and the more cell.
			shortcutBar.setAdapter(new MClientShortcutBarAdapter(activity, shortcutField, hasMoreShortcutItem));
			shortcutBar.setOnItemClickListener(listener);
			// Applied through setShortcutBarBackground, which can also be called on its own for an
			// existing bar.
			setShortcutBarBackground(shortcutBar);
		} else {
			shortcutBar.setVisibility(View.GONE);
		}
		return shortcutBar;
	}

	public static void setShortcutBarBackground(GridView shortcutBar) {
		shortcutBar.setBackgroundResource(SkinUtil.getDrawableId("shortcut_bg"));
	}

	/**
	 * 翻页按钮（上页、下页、跳转）
	 */
	public static Button createPageTurningButton(Activity activity, int id, String text) {
		Button button = new Button(activity);
		button.setId(id);
		button.setText(text);
		button.setPadding(0, 0, 0, 0);
		// SP sizes follow the user's font scale, unlike the pixel sizes taken from field settings
		// elsewhere in this class.
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		button.setBackgroundResource(SkinUtil.getDrawableId("page_turing_btn_bg"));
		button.setTextColor(SkinUtil.getColor(activity, "page_turing_btn_txt"));
		return button;
	}

	/**
	 * 总页数，内容由调用者设置（"/tp"）
	 */
	public static TextView createTotalPageText(Activity activity, int id) {
		TextView textView = new TextView(activity);
		textView.setId(id);
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		textView.setSingleLine(true);
		textView.setTextColor(SkinUtil.getColor(activity, "total_page_txt"));
		return textView;
	}

	/**
	 * 当前页码输入框，id固定为1005
	 */
	public static EditText createCurrentPageText(Activity activity) {
		EditText editText = new EditText(activity);
		editText.setId(1005);
		editText.setSingleLine(true);
		// A numeric keypad appears. No text colour is set here, so the theme's colour applies.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setGravity(Gravity.CENTER);
		editText.setPadding(0, 0, 0, 0);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		return editText;
	}

	/**
	 * 列表页面按钮的容器，按钮生成后才显示
	 */
	public static LinearLayout createListPageBtnView(Activity activity) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Nothing here makes the layout visible; the code that adds the buttons must set it to
		// VISIBLE.
		layout.setVisibility(View.GONE);
		return layout;
	}

	public static Button createListPageButton(Activity activity, Map<String, Object> btnField, String label, int id) {
		Button button = new Button(activity);
		button.setId(id);
		button.setText(label);
		button.setPadding(0, 0, 0, 0);
		button.setBackgroundResource(SkinUtil.getDrawableId("list_page_btn_bg"));
		int color = FieldUtil.getPageBtnFontColor(btnField);
		button.setTextColor(color == Color.WHITE ? SkinUtil.getColor(activity, "list_page_btn_txt") : color);
		float size = FieldUtil.getPageBtnFontSize(btnField);
		// A size is given in raw pixels and is not scaled by screen density.
		if (size != -1) {
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		return button;
	}

	public static ListView createListView(Activity activity, BaseAdapter adapter,
			AdapterView.OnItemClickListener listener) {
		// A plain list is the advanced list without a footer.
		return createAdListView(activity, adapter, listener, null);
	}

	/**
	 * 高级列表，footerView不为null时加在列表底部
	 */
	public static ListView createAdListView(Activity activity, BaseAdapter adapter,
			AdapterView.OnItemClickListener listener, View footerView) {
		ListView listView = new ListView(activity);
		// A transparent cache colour hint keeps the skin background visible while scrolling
		// instead of a solid fill.
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(activity.getResources().getDrawable(SkinUtil.getDrawableId("list_item_divider_bg")));
		listView.setDividerHeight(1);
		if (footerView != null) {
			// The footer is added before setAdapter, an order that older Android versions require.
			listView.addFooterView(footerView);
		}
		listView.setAdapter(adapter);
		if (listener != null) {
			listView.setOnItemClickListener(listener);
		}
		return listView;
	}

	/**
	 * 合并界面按钮及数据按钮：没有数据按钮时返回界面按钮；否则返回id与界面按钮相同的数据按钮，
	 * 名称和确认消息取界面按钮的
	 */
	public static List<Map<String, Object>> collateMenuButtons(List<Map<String, Object>> cfgButtons,
			List<Map<String, Object>> dataButtons) {
		// The result is always a new list, but matched data button maps are changed in place:
		// their lbl and cfmi are replaced.
		List<Map<String, Object>> buttons = new ArrayList<Map<String, Object>>();
		if (dataButtons == null) {
			if (cfgButtons != null) {
				buttons.addAll(cfgButtons);
			}
			return buttons;
		}
		// When data buttons exist but no configured ones do, the result is empty: a data button
		// appears only when a configured button shares its id.
		if (cfgButtons == null) {
			return buttons;
		}
		for (int i = 0; i < dataButtons.size(); i++) {
			Map<String, Object> dataButton = dataButtons.get(i);
			for (int j = 0; j < cfgButtons.size(); j++) {
				Map<String, Object> cfgButton = cfgButtons.get(j);
				// Example: data ids a, b, c and configured ids c, a give a then c, each with the
				// configured lbl and cfmi; b is dropped. Results follow data-button order, and a
				// data button matching two configured entries is added twice, ending with the
				// later entry's lbl and cfmi.
				if ((dataButton.get("id") != null) && (cfgButton.get("id") != null)
						&& !dataButton.get("id").equals("") && !cfgButton.get("id").equals("")
						&& (dataButton.get("id")).equals(cfgButton.get("id"))) {
					dataButton.put("lbl", cfgButton.get("lbl"));//布局名称
					dataButton.put("cfmi", cfgButton.get("cfmi"));//消息
					buttons.add(dataButton);
				}
			}
		}
		return buttons;
	}

	public static void setListItemTextColor(TextView textView, int color) {
		// The same white rule applies here with list_item_txt, using the view's own context.
		textView.setTextColor(color == Color.WHITE ? SkinUtil.getColor(textView.getContext(), "list_item_txt") : color);
	}

	/**
	 * 表单字段名称，width为0时不显示
	 */
	public static TextView createFormFieldLabel(Context context, String label, int width, int color, float size,
			String family) {
		TextView textView = new TextView(context);
		textView.setText(label);
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		textView.setPadding(5, 0, 5, 0);
		// GONE takes no space in the row; any other width is applied in pixels by setWidth.
		if (width == 0) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setWidth(width);
		}
		textView.setTextColor(color == Color.WHITE ? SkinUtil.getColor(context, "form_field_label_txt") : color);
		if (size != -1) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		// A null or empty family leaves the default typeface.
		setFontStyle(textView, family);
		return textView;
	}

	/**
	 * 值前面的必填标记（2dp宽的竖线，必填时为红色）
	 */
	public static TextView createRequiredLineView(Context context, boolean required) {
		TextView textView = new TextView(context);
		textView.setWidth(MClientFunction.dip2px(context, 2));
		// The line keeps its 2dp width when the field is not required, so values line up either
		// way.
		textView.setBackgroundColor(required ? Color.RED : Color.TRANSPARENT);
		return textView;
	}

	public static EditText createFormFieldEditValue(Context context, int width, boolean singleLine, boolean readOnly) {
		EditText editText = new EditText(context);
		editText.setWidth(width);
		editText.setSingleLine(singleLine);
		editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		if (readOnly) {
			// 不可用：查询条件只从可用的输入框读值，选择器的值(如参照的key)不被显示的文字覆盖
			editText.setEnabled(false);
			editText.setFocusable(false);
			editText.setFocusableInTouchMode(false);
		}
		// Read-only and editable fields use different skin colours, the same pair
		// setFormFontAttr(EditText, boolean) chooses from.
		editText.setTextColor(SkinUtil.getColor(context, readOnly ? "form_field_value_txt" : "form_field_value_edit"));
		return editText;
	}

	/**
	 * 选择按钮，tag为对应的值控件
	 */
	public static ImageButton createFormFieldSelector(Context context, View valueView, int iconId,
			View.OnClickListener listener) {
		ImageButton imageButton = new ImageButton(context);
		imageButton.setImageResource(iconId);
		// One listener can serve every selector: it reaches the field to fill through getTag on
		// the clicked button.
		imageButton.setTag(valueView);
		imageButton.setOnClickListener(listener);
		// The params are LinearLayout params, so the button is meant for a LinearLayout row.
		imageButton.setLayoutParams(new LinearLayout.LayoutParams(MClientFunction.dip2px(context, 40),
				LayoutParams.WRAP_CONTENT));
		return imageButton;
	}

	public static void setFormFontAttr(TextView textView, int color, float size, String style, int gravity) {
		textView.setTextColor(color == Color.WHITE ? SkinUtil.getColor(textView.getContext(), "form_field_value_txt")
				: color);
		if (size != -1) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		setFontStyle(textView, style);
		// The caller's horizontal gravity is kept and vertical centring is added; for example,
		// Gravity.RIGHT gives right and vertically centred.
		textView.setGravity(gravity | Gravity.CENTER_VERTICAL);
	}

	public static void setFormFontAttr(EditText editText, int color, float size, String style, int gravity,
			boolean readOnly) {
		setFormFontAttr(editText, color, size, style, gravity);
		// The TextView overload has already set form_field_value_txt for white, so an editable
		// field is recoloured here with form_field_value_edit; this must come after that call.
		if (color == Color.WHITE) {
			setFormFontAttr(editText, readOnly);
		}
	}

	/**
	 * 数据中的r：为true时按只读字段显示
	 */
	public static void setFormFontAttr(EditText editText, boolean readOnly) {
		editText.setTextColor(SkinUtil.getColor(editText.getContext(),
				readOnly ? "form_field_value_txt" : "form_field_value_edit"));
	}

	public static TextView createFormFiledTextValue(Context context, int width, boolean singleLine) {
		TextView textView = new TextView(context);
		textView.setWidth(width);
		textView.setSingleLine(singleLine);
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		textView.setPadding(5, 5, 5, 5);
		// Plain text values always use the read-only colour.
		textView.setTextColor(SkinUtil.getColor(context, "form_field_value_txt"));
		return textView;
	}

	public static WebView createFormFiledWebViewValue(Context context) {
		WebView webView = new WebView(context);
		// Full width with wrapped height, as LinearLayout params for a form row.
		webView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		return webView;
	}

	/**
	 * 表单节的名称
	 */
	public static TextView createFormSectionText(Activity activity, String label) {
		TextView textView = new TextView(activity);
		textView.setText(label);
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		// These paddings are converted from dp, while the other label paddings in this class are
		// raw pixels.
		textView.setPadding(MClientFunction.dip2px(activity, 5), MClientFunction.dip2px(activity, 3), 0,
				MClientFunction.dip2px(activity, 3));
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setBackgroundResource(SkinUtil.getDrawableId("form_section_bg"));
		textView.setTextColor(SkinUtil.getColor(activity, "form_section_txt"));
		return textView;
	}

	public static View createSectionLineView(Activity activity) {
		return createLineView(activity, "form_section_line_bg", 2);
	}

	public static View createItemLineView(Activity activity) {
		return createLineView(activity, "form_item_line_bg", 1);
	}

	/**
	 * 页卡按钮，选中时换背景及文字颜色
	 */
	public static RadioButton createViewFormTab(Activity activity, int width, int id, String label, boolean checked) {
		RadioButton radioButton = new RadioButton(activity);
		radioButton.setId(id);
		radioButton.setText(label);
		radioButton.setGravity(Gravity.CENTER);
		radioButton.setSingleLine(true);
		// A transparent button drawable hides the radio circle, so the tab looks like a plain
		// button.
		radioButton.setButtonDrawable(android.R.color.transparent);
		radioButton.setPadding(0, 0, 0, 0);
		StateListDrawable background = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, so the checked state is added
		// first and the empty set last as the fallback; in the reverse order the empty set would
		// always match.
		background.addState(new int[] { android.R.attr.state_checked },
				activity.getResources().getDrawable(SkinUtil.getDrawableId("form_tab_btn")));
		background.addState(new int[] {}, activity.getResources().getDrawable(SkinUtil.getDrawableId("form_tab_bg")));
		radioButton.setBackgroundDrawable(background);
		// Colours follow the same order: the checked colour first, then the default.
		radioButton.setTextColor(new ColorStateList(new int[][] { new int[] { android.R.attr.state_checked }, new int[] {} },
				new int[] { SkinUtil.getColor(activity, "form_tab_txt_over"), SkinUtil.getColor(activity, "form_tab_txt") }));
		// Width is in pixels as given, height is 40dp, and the params assume a RadioGroup parent.
		radioButton.setLayoutParams(new RadioGroup.LayoutParams(width, MClientFunction.dip2px(activity, 40)));
		radioButton.setChecked(checked);
		return radioButton;
	}

	/**
	 * 查询字段名称（与查询方式共占120dp）
	 */
	public static TextView createQueryFormFieldLabel(Context context, QueryField queryField) {
		TextView textView = new TextView(context);
		textView.setText(FieldUtil.getFieldLabel(queryField.getItem()));
		// 70dp here plus the mode's 50dp make up the 120dp.
		textView.setWidth(MClientFunction.dip2px(context, 70));
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		textView.setPadding(5, 0, 0, 0);
		textView.setTextColor(SkinUtil.getColor(context, "form_field_label_txt"));
		return textView;
	}

	/**
	 * 查询方式：1等于、2包含、3大于等于、4小于等于、5在…中
	 */
	public static TextView createQueryFormMode(Context context, QueryField queryField) {
		String[] modeNames = { "", "等于", "包含", "大于等于", "小于等于", "在…中" };
		// parseInt throws NumberFormatException for a null or non-numeric mode. Modes outside 1 to
		// 5, 0 included, show empty text; mode "3" shows modeNames[3].
		int mode = Integer.parseInt(queryField.getQueryMode());
		TextView textView = new TextView(context);
		textView.setText((mode > 0 && mode < modeNames.length) ? modeNames[mode] : "");
		textView.setWidth(MClientFunction.dip2px(context, 50));
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(SkinUtil.getColor(context, "form_field_label_txt"));
		return textView;
	}

	/**
	 * PIN码验证对话框内容，输入框id为1000
	 */
	public static LinearLayout createUserPinDialogView(Activity activity) {
		LinearLayout layout = createDialogLayout(activity);
		addPinInput(activity, layout, "请输入PIN码：", 1000);
		return layout;
	}

	/**
	 * PIN码修改对话框内容，原PIN码输入框id为1000，新PIN码输入框id为1001
	 */
	public static LinearLayout createChangePinDialogView(Activity activity) {
		LinearLayout layout = createDialogLayout(activity);
		addPinInput(activity, layout, "原PIN码：", 1000);
		addPinInput(activity, layout, "新PIN码：", 1001);
		return layout;
	}

	/**
	 * The shared vertical container for both PIN dialogs, padded 10dp on every side.
	 */
	private static LinearLayout createDialogLayout(Activity activity) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = MClientFunction.dip2px(activity, 10);
		layout.setPadding(padding, padding, padding, padding);
		return layout;
	}

	private static void addPinInput(Activity activity, LinearLayout layout, String label, int id) {
		TextView textView = new TextView(activity);
		textView.setText(label);
		textView.setTextColor(SkinUtil.getColor(activity, "dialog_view_txt"));
		layout.addView(textView);
		EditText editText = new EditText(activity);
		editText.setId(id);
		editText.setSingleLine(true);
		// The password variation takes effect only together with the text class, so both flags are
		// set, and the typed characters are masked.
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(editText, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private static View createLineView(Activity activity, String drawableName, int heightDp) {
		View line = new View(activity);
		line.setBackgroundResource(SkinUtil.getDrawableId(drawableName));
		line.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				MClientFunction.dip2px(activity, heightDp)));
		return line;
	}

	/**
	 * font_style / label_style：含bold为粗体，含italic为斜体，其余作为字体名称
	 */
	private static void setFontStyle(TextView textView, String style) {
		if (style == null || style.length() == 0) {
			return;
		}
		String s = style.toLowerCase();
		// Example: "Bold Italic" gives BOLD | ITALIC; "serif" gives NORMAL. The whole original
		// string is passed as the family name, and Typeface.create falls back to the default
		// family when no family of that name exists.
		int typefaceStyle = (s.contains("bold") ? Typeface.BOLD : Typeface.NORMAL)
				| (s.contains("italic") ? Typeface.ITALIC : Typeface.NORMAL);
		textView.setTypeface(Typeface.create(style, typefaceStyle));
	}
}
