/*
 * Holds the weighting rules read from /mpi/weight/default.xml: a datum threshold, per-field
 * weights by type, and field groups. refresh reloads only when the file's modification time is
 * newer than the last load. It rebuilds fields before getFieldGroups, which looks fields up to
 * compute each group's per-field share. DefaultDataCheck calls refresh before every weight check,
 * then reads getField, getDatumn and getGroups.
 */
package com.dallavan.mpi.core;

import com.dallavan.mpi.solr.Field;

import ctd.resource.ResourceCenter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * 权重配置文件
 *  
 *  权重累计求和百分百
 *
 */
public class DefaultWeight implements IWeight {

	private static final Logger logger = LoggerFactory.getLogger(DefaultWeight.class);
	
	private long lastModifyTime = 0;	// 最后修改时间
	
	private Map<String,Field> fields = new HashMap<>();
	
	/**
	 * Kept across reloads when the file has no datumn attribute, so removing the attribute does
	 * not restore 80.
	 */
	private float datumn = 80.0f;
	
	/**
	 * Null until the first successful load.
	 */
	private List<Map<String,Object>> groups;

	@Override
	public Iterator<String> iterator() {
		return fields.keySet().iterator();
	}

	@Override
	public void refresh() throws ConfigFileParseException{
		//加载权重配置文件
		File file = null;
		try {
			file = ResourceCenter.load("classpath:",
					"/mpi/weight/default.xml", false).getFile();
		} catch (IOException e) {
			logger.info("加载权重配置失败", e);
		}
		// A missing or unloadable file keeps whatever configuration was loaded before.
		if (file == null || !file.exists()) {
			return;
		}

		//当配置文件被修改后才重新加载数据
		if(file.lastModified() > lastModifyTime){
			Document doc = null;
			try {
				SAXReader oReader = new SAXReader();
				//禁止解析外部实体
				try {
					oReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					oReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					logger.warn("Disable external entities failed.", e);
				}
				doc = oReader.read(file);
			} catch (DocumentException e) {
				throw new ConfigFileParseException("Parse weight file; [default.xml] failed.", e);
			}
			Element rootEle = doc.getRootElement();
			// a fresh map, so that a field removed from the file goes
			Map<String,Field> fields = new HashMap<>();
			//datumn基准值
			String da = rootEle.attributeValue("datumn");
			if(da != null){
				datumn = Float.valueOf(da);
			}
			@SuppressWarnings("unchecked")
			List<Element> eles = rootEle.selectNodes("field");
			for(Element e : eles){
				Field f = new Field();
				f.setName(e.attributeValue("name"));
				String w = e.attributeValue("weight");
				// Without a weight attribute, nested weight elements give one value per type; the
				// type text must match a Field.Type constant name, or valueOf throws.
				if(StringUtils.isEmpty(w)){
					List<Element> types = e.selectNodes("weight");
					for(Element t : types){
						String type = t.attributeValue("type");
						float v = Float.valueOf(t.attributeValue("value"));
						f.addType(Field.Type.valueOf(type), v);
					}						
				}else{
					f.addType(Field.Type.string, Float.parseFloat(w));
				}
				String d = e.attributeValue("delay");
				if(!StringUtils.isEmpty(d)){
					// Only the exact text true enables delay.
					if("true".equals(d)){
						f.setDelay(true);
					}
				}
				fields.put(f.getName(), f);
			}
			this.fields = fields;
			// Must follow the assignment above, since groups look up the freshly loaded fields.
			getFieldGroups(rootEle);
		}
		// Reached only after a successful parse, so a parse failure leaves the time unchanged and
		// the next refresh retries.
		lastModifyTime = file.lastModified();
	}
	
	@SuppressWarnings("unchecked")
	private void getFieldGroups(Element rootEle){
		groups = new ArrayList<Map<String,Object>>();
		List<Element> fieldsList=  rootEle.selectNodes("fields"); 
		for (Element fieldsElement : fieldsList) {			
			float weight=Float.parseFloat(fieldsElement.attributeValue("weight"));			
			float groupWeight =weight;
			//计算子组字段平分权重
			List<Element> fieldEls =fieldsElement.selectNodes("field");
			List<Field> fieldList=new ArrayList<Field>();
			for (Element fieldEl : fieldEls) {
				String fieldName =fieldEl.attributeValue("name");
				// A group member with no field entry of its own gets a pinyin weight of 1 and
				// still counts in the split; a known field's string weight is subtracted from the
				// group weight.
				Field f = fields.get(fieldName);
				if(f==null){
					f = new Field();
					f.setName(fieldName);
					f.addType(Field.Type.pinyin, 1.0f);
				}else{
					float w = f.getWeight(Field.Type.string);
					weight-=w;
				}
				fieldList.add(f);
			}
			if(weight<0){
				//组合组中字段权重超过总权重则跳过该组
				continue;
			}
			// For example, a group weight of 60 with fields a (string weight 20) and b (unlisted)
			// leaves 40, stored as 40 / 2 = 20 per field.
			Map<String,Object> group=new HashMap<String,Object>();
			//子字段权重
			group.put("weight", weight/fieldEls.size());
			//总权重
			group.put("groupWeight", groupWeight);
			//字段
			group.put("fields", fieldList);
			groups.add(group);
		}
	}
	
	@Override
	public Field getField(String name) {
		return fields.get(name);
	}

	@Override
	public float getDatumn() {
		return datumn;
	}

	@Override
	public List<Map<String, Object>> getGroups() {
		return groups;
	}

}
