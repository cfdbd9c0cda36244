/*
 * Turns an XML request string into nested maps using SAX. parse sets up a parser that does not
 * load external entities or DTDs, then streams the text through the inner handler, whose fields
 * track the current position in the element tree. Attributes of the request element become the
 * top-level map. Each person becomes a map of its leaf fields, with grouped items such as
 * addresses stored as lists of maps, and updateData or currentData stored as single nested maps.
 */
package com.dallavan.mpi.server.xml;

import com.dallavan.mpi.server.IRequestParser;
import com.dallavan.mpi.server.RequestParseException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import wl.zs.utils.StringUtils;

public class XMLRequestParser implements IRequestParser {
	
	/**
	 * Returns null when the document has no request element, because the handler only creates its
	 * map there. For example, <request
	 * action="q"><person><name>A</name><addresses><addr><city>B</city></addr></addresses></person></request>
	 * yields {action=q, person={name=A, addresses=[{city=B}]}}.
	 */
	public Map<String,Object> parse(Object xml)throws RequestParseException{
		RequestParserHandler handler = new RequestParserHandler();
		
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// external entities and DTDs are never resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			
			InputSource is = new InputSource(new StringReader(xml.toString()));
			
			parser.parse(is, handler);
			 
		} catch (Exception e) {

			// Every failure, including a SAX error or a parser setup problem, is reported with the
			// whole input text in the message.
			throw new RequestParseException("Failed to parse xml string:["+xml+"].",e);
		}
		
		return handler.getMPIRequest();
	}
	
	
	private class RequestParserHandler extends DefaultHandler{

		private Map<String,Object> requestMap;
		
		private List<Map<String,Object>> personList;
		
		private Map<String,Object> personData;
		
		private Map<String,String> currentData;
		
		private List<Map<String,String>> currentList;
		
		private String currentName;
		
		private String currentGroupName;
		
		private String subSetName;
		
		/**
		 * Gathers a leaf element's text across several characters() calls, since SAX may split it;
		 * it is cleared at every end tag.
		 */
		private StringBuilder currentValue = new StringBuilder();
		
		/**
		 * True from the start to the end of updateData or currentData, so leaf values go into
		 * currentData even though no group is open.
		 */
		private boolean usedMap = false;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs)throws SAXException {
			
			if(qName.equals("request")){

				requestMap = new HashMap<String,Object>();
				
				for(int i=0;i<attrs.getLength();i++)
					requestMap.put(attrs.getQName(i), attrs.getValue(i));

				return;
			}
			
			if("persons".equals(qName)){
				
				personList = new ArrayList<Map<String,Object>>();
				
			}else if("person".equals(qName)){
				
				personData = new HashMap<String,Object>();
				
			}else if("addresses".equals(qName)
					|| "contactWays".equals(qName)
					|| "contacts".equals(qName)
					|| "certificates".equals(qName)
					|| "cards".equals(qName)
					|| "localInfos".equals(qName)
					){
				
				currentList = new ArrayList<Map<String,String>>();
				
				currentGroupName = qName;
				
			}else if("addr".equals(qName)
					|| "contactWay".equals(qName)
					|| "certificate".equals(qName)
					|| "card".equals(qName)
					|| "localInfo".equals(qName)
					|| "contact".equals(qName)
					|| "updateData".equals(qName)
					|| "currentData".equals(qName)
					){
				
				currentData = new HashMap<String,String>();
				
				subSetName = qName;
				
				if(qName.equals("updateData") || qName.equals("currentData"))
					usedMap = true;
				
			}else{
				
				// Any element not named above is a leaf field whose text becomes a value.
				currentName = qName;
				
			}
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			
			// Text outside a leaf, such as whitespace between container tags, is ignored.
			if(currentName != null){
	
				String value = new String(ch, start, length);
	
				currentValue.append(value);
			}
		};
		
		@Override
		public void endElement(String uri, String localName, String qName)throws SAXException {
			
			String value = currentValue.toString();
			
			// Blank text is dropped; a kept value is stored untrimmed.
			if(value.trim().length() != 0 ){

				if(currentName != null && !StringUtils.isEmpty(value)){
					
					if(currentGroupName == null && !usedMap)//基本信息
						personData.put(currentName, value);
					else{
						if(currentData != null)
							currentData.put(currentName, value);
					}
				}
			}
			
			currentName = null;
			
			currentValue.setLength(0);
		
			// Closing an item: updateData and currentData go straight into the person map, while
			// other items join the open group's list only if they collected at least one field.
			if(qName.equals(subSetName)){
				
				if(qName.equals("updateData") || qName.equals("currentData")){
					personData.put(qName, currentData);
					
					usedMap = false;
				}else
					if(currentData.isEmpty() == false)
						currentList.add(currentData);
				
				subSetName = null;
				
			}else if(qName.equals(currentGroupName)){
				
				// An empty group is left out of the person map.
				if(currentList.size() > 0)
				
					personData.put(currentGroupName, currentList);
				
				currentGroupName = null;
				
			}else if(qName.equals("person")){

				// A person is added to the list when persons was opened earlier; otherwise it is
				// the request's single person.
				if(personList != null)
					personList.add(personData);
				else
					requestMap.put("person", personData);
				
			}else if(qName.equals("persons")){
				
				requestMap.put("persons", personList);
			}
			
		}

		public Map<String,Object> getMPIRequest() {

			return requestMap;
		}
	}

}
