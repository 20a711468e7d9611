/*
 * Mutable bean for one field of a query form. It holds the layout item and that item's field
 * definition, the three parts of a filter condition (type, fld, rfld), the chosen value and that
 * value's display text. It has no logic: fieldName, relfieldName and queryMode are set separately
 * and are not derived from item here.
 */
package com.rentaza.mclient.model;

import java.util.Map;

/**
 * 查询表单中的一个查询字段.
 */
public class QueryField {
	/** 字段定义(fld) */
	private Map<String, Object> field;
	/** 整个布局项(含fld、rfld、qmode等) */
	private Map<String, Object> item;
	/** 查询方式，即过滤条件的type */
	private String queryMode;
	/** 字段名，即过滤条件的fld */
	private String fieldName;
	/** 关联对象名，即过滤条件的rfld */
	private String relfieldName;
	/** 查询值 */
	private String fieldValue;
	/** 查询值的显示文字 */
	private String label;

	public Map<String, Object> getField() {
		return field;
	}

	public void setField(Map<String, Object> field) {
		this.field = field;
	}

	public Map<String, Object> getItem() {
		return item;
	}

	public void setItem(Map<String, Object> item) {
		this.item = item;
	}

	public String getQueryMode() {
		return queryMode;
	}

	public void setQueryMode(String queryMode) {
		this.queryMode = queryMode;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getRelfieldName() {
		return relfieldName;
	}

	public void setRelfieldName(String relfieldName) {
		this.relfieldName = relfieldName;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
