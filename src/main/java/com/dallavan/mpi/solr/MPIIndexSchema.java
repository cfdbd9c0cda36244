/*
 * Parses a schema XML stream per core name into two static maps keyed by core: field name to its
 * type attribute, and field name to its XML element. AddSchema fills both in one pass, and the
 * getters return null for a core never added. When parsing fails, the stack trace is printed, an
 * empty type map is stored and that core's element map keeps its previous value.
 */
package com.dallavan.mpi.solr;

import ctd.util.xml.XMLHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class MPIIndexSchema {
	private static Map<String,Map<String,String>> schemaMap=new HashMap<String,Map<String,String>>();

	private static Map<String, Map<String, Element>> schemaFieldMap = new HashMap<String,Map<String,Element>>();

	public static final String DEFAULT_SCHEMA_FILE = "schema.xml";
	
	public static void AddSchema(String coreName,InputStream is){
		schemaMap.put(coreName, getTypeMap(coreName,is));
	}
	
	private static Map<String, String> getTypeMap(String coreName, InputStream is) {
		Document d = null;
		try {
			d = XMLHelper.getDocument(is);
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (d==null) {
			return new HashMap<String, String>();
		}
		Element root = d.getRootElement();
		// Every child of the root's fields element counts, whatever its tag, and a repeated name
		// keeps the last one; the root must contain a fields element or this line throws
		// NullPointerException.
		Iterator<Element> i = root.element("fields").elementIterator();
		Map<String, String> typeMap = new HashMap<String, String>();
		Map<String, Element> fieldMap = new HashMap<String, Element>();
		while (i.hasNext()) {
			Element e = i.next();
			String key = e.attributeValue("name");
			String type = e.attributeValue("type");
			typeMap.put(key, type);
			fieldMap.put(key, e);
		}
		schemaFieldMap.put(coreName, fieldMap);
		return typeMap;
	}
	
	public static Map<String, String> getSchemaTypeMap(String coreName) {
		return schemaMap.get(coreName);
	}
	
	public static Map<String,Element> getSchemaFiedlMap(String coreName){
		return schemaFieldMap.get(coreName);
	}
	
}
