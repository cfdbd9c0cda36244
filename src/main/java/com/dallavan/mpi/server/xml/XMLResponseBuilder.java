/*
 * Turns an MPIResponse into one XML string: build writes a response element whose returnCount
 * attribute is the body size, then the code and message headers, then one person element per body
 * map from buildPerson. buildPerson walks each map's keys, skips those in omittedFields, and
 * writes scalars, dates, single-string lists and lists of maps as nested elements. Text values
 * pass through escapeXml, while keys become element names as they are. The omitted key list is
 * filled once at class load and afterwards only read.
 */
package com.dallavan.mpi.server.xml;

import com.dallavan.mpi.server.IResponseBuilder;
import com.dallavan.mpi.solr.MPIResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class XMLResponseBuilder implements IResponseBuilder {
	/**
	 * Keys dropped both at person level and inside each nested list entry.
	 */
	private static List<String> omittedFields;
	
	static{
		omittedFields = new ArrayList<String>();
		omittedFields.add("score");
		omittedFields.add("certificateId");
		omittedFields.add("cardId");
		omittedFields.add("addressId");
		omittedFields.add("contactWayId");
		omittedFields.add("contactId");
		omittedFields.add("localInfoId");
		// the entity name of the Hibernate map rows of queued persons and photos
		omittedFields.add("$type$");
	}
	
	@SuppressWarnings("unchecked")
	public Object build(MPIResponse response) {
		
		List<Map<String, Object>> body = response.getBody();
		StringBuilder sb = new StringBuilder("<response returnCount=\"")
				.append(body == null?0:body.size())
				.append("\"")
				.append(">");
		// A missing header reaches escapeXml as null and String.valueOf writes the text null, so
		// both elements are always present.
		sb.append("<code>").append(escapeXml(response.getHeader("x-response-code"))).append("</code>")
			.append("<message>").append(escapeXml(response.getHeader("x-response-msg"))).append("</message>");
		// A null or empty body leaves out the persons wrapper, giving just returnCount="0" with
		// code and message.
		if(body != null && body.size() > 0){
			sb.append("<persons>");
			for(Map<String, Object> map:body){
				sb.append(buildPerson(map));
			}
		
			sb.append("</persons>");
		}
		sb.append("</response>");
		return sb.toString();
	}
	
	@SuppressWarnings("unchecked")
    public StringBuilder buildPerson(Map<String, Object> person){
		StringBuilder sb = new StringBuilder("<person>");
		Object value = null;
		for(String key:person.keySet()){
			if(omittedFields.contains(key)){
				continue;
			}
			value = person.get(key);
			
			if(value instanceof List){
				// An empty list writes no element for its key.
				if(((List) value).size() == 0){
					continue;
				}
				// A list starting with a String is written as one element holding only that first
				// item; if that item has an underscore after its first character, such as a_b, the
				// key is skipped.
				if(((List) value).get(0) instanceof String){
					    String v  = (String) ((List) value).get(0);
						if(v.indexOf("_") > 0){
							continue;
						}
				    	sb.append("<").append(key).append(">").append(escapeXml(v)).append("</").append(key).append(">");
					continue;
				}
				
				sb.append("<").append(key).append(">");
				// Each map entry gets a child tag chosen by the list key, so addresses entries
				// become addr, and null values inside an entry produce no element.
				String subTag = "";
				if(key.equals("addresses")){
					subTag = "addr";
				}else if(key.equals("cards")){
					subTag = "card";
				}else if(key.equals("certificates")){
					subTag = "certificate";
				}else if(key.equals("contacts")){
					subTag = "contact";
				}else if(key.equals("contactWays")){
					subTag = "contactWay";
				}else if(key.equals("localInfos")){
					subTag = "localInfo";
				}				
				for(Map<String,Object> map:(List<Map<String,Object>>)value){
					sb.append("<").append(subTag).append(">");
					for(String k:map.keySet()){
						if(omittedFields.contains(k)){
							continue;
						}
						if(map.get(k) != null) {
							sb.append("<").append(k).append(">").append(escapeXml(map.get(k))).append("</").append(k).append(">");
						}
					}
					sb.append("</").append(subTag).append(">");
				}
				sb.append("</").append(key).append(">");
			}else {
				if(value != null){
					if (value instanceof Date) {
						// Only the calendar day in Asia/Shanghai (UTC+8) is kept, so an instant at
						// 20:00 UTC is written as the next day.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
						value = sdf.format(value);
					}
					sb.append("<").append(key).append(">").append(escapeXml(value)).append("</").append(key).append(">");
				}
			}
		}
		sb.append("</person>");
		return sb;
	}
	
	/**
	 * Replaces the five XML special characters, for example a<b becomes a&lt;b. Element names are
	 * written without this escaping.
	 */
	private static String escapeXml(Object value){
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch(c){
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
