/*
 * Builds an XML <dic> document for the front end with one item per searchable field of the Solr
 * schema for core "core1". Each item's key is the field name, and its text is the alias from
 * schema mpi.schema.MPI_DemographicInfo1, or the field name when no alias is found.
 */
package com.dallavan.mpi.dic;

import com.dallavan.mpi.solr.MPIIndexSchema;

import ctd.controller.exception.ControllerException;
import ctd.schema.Schema;
import ctd.schema.SchemaController;
import ctd.schema.SchemaItem;
import ctd.util.xml.XMLHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * mpi专用的solr schema转xml取值字典供前台使用
 */
public class MPIXMLDictionary {

	/**
	 * 用schema转成一个dictionary的key=schemaId,text=[label or id]
	 */
	public Document dic4Fields() {
		Document xmlDoc = XMLHelper.createDocument();
		Element rootEl = xmlDoc.addElement("dic");

		// A null map leaves the document as an empty <dic> root.
		Map<String, Element> map = MPIIndexSchema.getSchemaFiedlMap("core1");

		Map<String, String> aliasMap = getSchemaAlias("mpi.schema.MPI_DemographicInfo1");
		if(map != null) {
			for (String key : map.keySet()) {
				if ("_version_".equals(key) || "lastModifyTime".equals(key)) {
					continue;
				}
				
				// A field is kept only when indexed is exactly "true" and weight is not "false"; a
				// missing weight attribute counts as allowed.
				Element fieldEl = map.get(key);
				
				//增加indexed判断，indexed=true才能用于搜索，且weight不为false
				if (!"true".equals(fieldEl.attributeValue("indexed"))
						|| "false".equals(fieldEl.attributeValue("weight"))) {
					continue;
				}
				
				Element itemEl = rootEl.addElement("item");
				itemEl.addAttribute("key", fieldEl.attributeValue("name"));
				
				// aliasMap maps each schema item id to its alias, or to the id itself when the
				// alias is empty.
				if (aliasMap.containsKey(key)) {
					itemEl.addAttribute("text", aliasMap.get(key));
				} else {
					itemEl.addAttribute("text", key);
				}
			}
		}
		return xmlDoc;
	}
	
	/**
	 * A failed schema lookup only prints the stack trace and returns an empty map, so every item
	 * then falls back to its raw field name as text.
	 */
	private Map<String, String> getSchemaAlias(String schemaName){
		Schema schema = null;
		try {
			schema = SchemaController.instance().get(schemaName);
		} catch (ControllerException e) {
			e.printStackTrace();
		}
		
		Map<String, String> aliasMap = new HashMap<String, String>();
		if(schema ==null || schema.getItemCount()<=0) {
			return aliasMap;
		}
		for (SchemaItem item : schema.getItems()) {
			String alias = item.getAlias();
			String id    = item.getId();
			if(StringUtils.isEmpty(alias)) {
				aliasMap.put(id, id);
			} else {
				aliasMap.put(id, alias);
			}
		}
		return aliasMap;
	}
}
