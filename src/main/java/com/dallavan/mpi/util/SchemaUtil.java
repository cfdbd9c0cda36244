/*
 * Converts record maps between three shapes using the items of a named schema from
 * SchemaController: plain stored values, list rows where a coded field also gets a sibling key
 * with suffix "_text" holding its display text, and form rows where a coded field becomes a map
 * with "key" and "text". The form and list builders start from plain values. getDataFormToList and
 * getDataListToForm translate between the two display shapes, and the getSimpleValue variants
 * unwrap form maps back to raw keys. getValue and getSchemaValue apply each item's persist
 * conversion, while checkRequestData and checkCodeValue validate required and coded fields.
 */
package com.dallavan.mpi.util;

import ctd.schema.Schema;
import ctd.schema.SchemaController;
import ctd.schema.SchemaItem;
import ctd.validator.ValidateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wl.zs.utils.StringUtils;

public class SchemaUtil {

	/**
	 * 包装数据字典数值到界面表单
	 * 
	 * @param info
	 * @param schemaName
	 */
	public static Map<String, Object> setDictionaryMassageForForm(Map<String, Object> info, String schemaName) {
		// Null or empty input yields null, not an empty map.
		if (info == null || info.size() < 1) {
			return null;
		}

		// Copying first keeps every input key, including keys the schema does not define, and
		// leaves the caller's map unchanged at the top level.
		Map<String, Object> data = new HashMap<String, Object>(info);
		Schema schema = SchemaController.instance().getSchema(schemaName);
		List<SchemaItem> list = schema.getItems();
		Iterator<SchemaItem> iterator = list.iterator();
		while (iterator.hasNext()) {
			SchemaItem item = iterator.next();

			if (item.isCodedValue()) {
				String schemaKey = item.getId();
				Object keyValue = info.get(schemaKey);
				if (keyValue == null) {
					continue;
				}

				// Example: a coded field "sex" holding "1" whose dictionary displays "Male" ends
				// up as {"key":"1","text":"Male"} under "sex", replacing the raw value.
				Map<Object, Object> dicValue = new HashMap<Object, Object>();
				dicValue.put("key", keyValue);
				dicValue.put("text", item.toDisplayValue(keyValue));

				data.put(schemaKey, dicValue);
			}
		}

		return data;
	}

	/**
	 * 包装数据字典数值到界面表单
	 * 
	 * @param infoList
	 * @param schemaName
	 */
	public static List<Map<String, Object>> setDictionaryMassageForForm(List<Map<String, Object>> infoList, String schemaName) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		// Elements map one to one, so a null or empty element becomes a null entry, since the
		// single-map overload returns null for it.
		for (int i = 0; i < infoList.size(); i++) {
			list.add(setDictionaryMassageForForm(infoList.get(i), schemaName));
		}

		return list;
	}

	/**
	 * 包装数据字典数值到列表
	 * 
	 * @param info
	 * @param schemaName
	 */
	public static Map<String, Object> setDictionaryMassageForList(Map<String, Object> info, String schemaName) {
		if (info == null || info.size() < 1) {
			return null;
		}

		Map<String, Object> data = new HashMap<String, Object>(info);
		Schema schema = SchemaController.instance().getSchema(schemaName);
		List<SchemaItem> list = schema.getItems();
		Iterator<SchemaItem> iterator = list.iterator();
		while (iterator.hasNext()) {
			SchemaItem item = iterator.next();
			String schemaKey = item.getId();

			Object keyValue = info.get(schemaKey);
			if (keyValue == null) {
				continue;
			}

			if (item.isCodedValue()) {
				// Unlike the form variant, the raw value stays in place and the text is added
				// beside it, so "sex"="1" also gains "sex_text"="Male".
				data.put(schemaKey + "_text", item.toDisplayValue(keyValue));
			}
		}

		return data;
	}

	/**
	 * 包装数据字典数值到列表
	 * 
	 * @param infoList
	 * @param schemaName
	 */
	public static List<Map<String, Object>> setDictionaryMassageForList(List<Map<String, Object>> infoList, String schemaName) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// A null list gives an empty list rather than null.
		if (infoList == null) {
			return list;
		}

		for (Map<String, Object> data : infoList) {
			list.add(setDictionaryMassageForList(data, schemaName));
		}

		return list;
	}

	/**
	 * 剥离数据字典数值从界面表单(恢复原键值)
	 * 
	 * @param formData
	 * @param schemaName
	 * @return
	 */
	public static Map<String, Object> getDataFormToList(Map<String, Object> formData, String schemaName) {
		if (formData == null) {
			return null;
		}

		// Only schema-defined keys are copied, so other keys in formData are dropped.
		Map<String, Object> listData = new HashMap<String, Object>();

		Schema schema = SchemaController.instance().getSchema(schemaName);
		List<SchemaItem> list = schema.getItems();

		Iterator<SchemaItem> iterator = list.iterator();
		while (iterator.hasNext()) {
			SchemaItem item = iterator.next();
			String key = item.getId();
			Object value = formData.get(key);
			if (value == null) {
				continue;
			}
			// A map value is read as a form wrapper and split into the key and key_text:
			// {"key":"1","text":"Male"} under "sex" gives sex="1" and sex_text="Male". Non-map
			// values are copied as is, with no _text entry.
			if (value instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> dicData = (Map<String, Object>) value;
				listData.put(key, dicData.get("key"));
				listData.put(key + "_text", dicData.get("text"));
			} else {
				listData.put(key, value);
			}
		}

		return listData;
	}

	/**
	 * 剥离数据字典数值从界面表单(恢复原键值)
	 * 
	 * @param infoList
	 * @param schemaName
	 * @return
	 */
	public static List<Map<String, Object>> getDataFormToList(List<Map<String, Object>> infoList, String schemaName) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (infoList == null) {
			return list;
		}

		for (Map<String, Object> data : infoList) {
			list.add(getDataFormToList(data, schemaName));
		}

		return list;
	}

	/**
	 * 转换列表数值到界面表单
	 * 
	 * @param listData
	 * @return
	 */
	public static Map<String, Object> getDataListToForm(Map<String, Object> listData) {
		if (listData == null) {
			return null;
		}

		Map<String, Object> formData = new HashMap<String, Object>();
		// Works from key names alone, with no schema lookup.
		for (String key : listData.keySet()) {
			// indexOf greater than zero skips any key that contains "_text" after its first
			// character, not only keys ending in it. A key that begins with "_text" is kept.
			if (key.indexOf("_text") > 0) {
				continue;
			}

			// Values of kept keys are cast to String, so raw values here are expected to be
			// strings.
			String keyValue = (String) listData.get(key);
			Object textValue = listData.get(key + "_text");
			// When a text sibling exists, the pair is rebuilt into a form wrapper: sex="1" with
			// sex_text="Male" gives sex={"key":"1","text":"Male"}. Otherwise the plain value is
			// copied.
			if (textValue != null) {
				Map<String, Object> dicData = new HashMap<String, Object>();
				dicData.put("key", keyValue);
				dicData.put("text", textValue);
				formData.put(key, dicData);
			} else {
				formData.put(key, keyValue);
			}
		}

		return formData;
	}

	// 格式化为schema类型数据
	public static Object getValue(String schema, String itemId, Object v) throws ValidateException {
		Schema sc = SchemaController.instance().getSchema(schema);
		if (sc != null) {
			SchemaItem si = sc.getItem(itemId);
			return si.toPersistValue(v);
		}
		return null;
	}

	/**
	 * Builds a new map that holds only schema fields with non-null values in data, each passed
	 * through toPersistValue.
	 */
	public static Map<String, Object> getSchemaValue(String schema, Map<String, Object> data) {
		Schema sc = SchemaController.instance().getSchema(schema);
		List<SchemaItem> items = sc.getItems();
		Map<String, Object> value = new HashMap<String, Object>();
		for (SchemaItem item : items) {
			String fid = item.getId();
			Object ov = data.get(fid);
			if (ov != null) {
				value.put(fid, item.toPersistValue(ov));
			}
		}
		return value;
	}

	/*
	 * 获取简单键值(剔除虚拟字段)
	 * 
	 * @param schema
	 * 
	 * @param info 数据
	 * 
	 * @return map 简单键值
	 */
	public static Map<String, Object> getSimpleValue(Schema schema, Map<String, Object> info) {
		// Virtual items are skipped and form wrappers are reduced to their "key". A schema item
		// absent from info still gets a null entry, because the value is put even when it is null.
		if (info == null || info.size() < 1) {
			return null;
		}
		Map<String, Object> data = new HashMap<String, Object>();
		List<SchemaItem> list = schema.getItems();
		Iterator<SchemaItem> iterator = list.iterator();
		while (iterator.hasNext()) {
			SchemaItem item = iterator.next();
			// 跳过虚拟字段
			if (item.isVirtual()) {
				continue;
			}

			String schemaKey = item.getId();

			Object value = info.get(schemaKey);
			if (value instanceof Map) {
				Map<String, Object> dicData = (Map<String, Object>) value;
				if (null == dicData) {
					continue;
				}
				data.put(schemaKey, dicData.get("key"));
			} else {
				data.put(schemaKey, value);
			}
		}
		return data;
	}

	/*
	 * 获取简单键值
	 * 
	 * @param info 数据
	 * 
	 * @return map 简单键值
	 */
	public static Map<String, Object> getSimpleValue(Map<String, Object> info) {
		// Schema-free: every non-null entry is kept, and any map value is reduced to its "key".
		if (info == null || info.size() < 1) {
			return null;
		}

		Map<String, Object> data = new HashMap<String, Object>();
		for (String key : info.keySet()) {
			Object value = info.get(key);
			if (value == null) {
				continue;
			}
			if (value instanceof Map) {
				data.put(key, ((Map<String, Object>) value).get("key"));
			} else {
				data.put(key, value);
			}
		}
		return data;
	}

	/**
	 * 检查数据
	 * 
	 * @param schemaName
	 * @param info
	 * @throws ValidateException
	 */
	public static void checkRequestData(String schemaName, Map<String, Object> info) throws ValidateException {
		// Stops at the first failing field in schema order. A field fails if it is required and
		// blank (null, or empty after toString and trim), unless it is the schema's key field. A
		// coded field also fails if its value has empty display text.
		Schema schema = SchemaController.instance().getSchema(schemaName);
		List<SchemaItem> list = schema.getItems();
		String pkey = schema.getKey();

		Iterator<SchemaItem> iterator = list.iterator();
		while (iterator.hasNext()) {
			SchemaItem item = iterator.next();
			String key = item.getId();
			Object value = info.get(key);

			if (value == null || "".equals(value.toString().trim())) {
				if (item.isRequired() && !key.equals(pkey)) {
					throw new ValidateException("The field [" + key + "] is mandatory,can't be set to null.");
				}
				continue;
			}

			if (item.isCodedValue()) {

				if (StringUtils.isEmpty(item.toDisplayValue(value))) {
					throw new ValidateException("The value of field [" + key + "] is not correct.");
				}
			}
		}
	}

	/**
	 * 移除错误的dictionary value
	 * 
	 * @param schemaName
	 * @param info
	 * @throws ValidateException
	 */
	public static void checkCodeValue(String schemaName, Map<String, Object> info) throws ValidateException {
		// Applies the same required-field rule, but a coded value with empty display text is
		// removed from the caller's info map rather than rejected. Removal is possible mid-loop
		// because the loop iterates schema items, not info.
		Schema schema = SchemaController.instance().getSchema(schemaName);
		List<SchemaItem> list = schema.getItems();
		String pkey = schema.getKey();

		Iterator<SchemaItem> iterator = list.iterator();
		while (iterator.hasNext()) {
			SchemaItem item = iterator.next();
			String key = item.getId();
			Object value = info.get(key);

			if (value == null || "".equals(value.toString().trim())) {
				if (item.isRequired() && !key.equals(pkey)) {
					throw new ValidateException("The field [" + key + "] is mandatory,can't be set to null.");
				}
				continue;
			}

			if (item.isCodedValue()) {
				if (StringUtils.isEmpty(item.toDisplayValue(value))) {
					info.remove(key);
				}

			}
		}
	}
}
