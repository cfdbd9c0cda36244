/*
 * Reads which Solr replicas are currently live, and reads and edits the key/value settings in
 * mpi/needBackup.xml. queryList connects to the ZooKeeper address held in the static context and
 * lists the live nodes. It fetches clusterstate.json through the first live node's zookeeper admin
 * URL, flattens every replicas map with the recursive getReplicas, and keeps only replicas whose
 * node_name is live. getNeedBackup and setNeedBackup load the same classpath XML; the setter
 * merges entries into it and writes it back to the resolved file. The backup methods report
 * failures as ModelDataOperationException, with code 5002 for I/O and 6000 for XML parsing.
 */
package com.dallavan.mpi.model;

import com.dallavan.mpi.Constants;
import com.dallavan.mpi.MPIEntryName;
import com.fasterxml.jackson.databind.ObjectMapper;

import ctd.resource.ResourceCenter;
import ctd.util.AppContextHolder;
import ctd.util.context.Context;
import ctd.util.xml.XMLHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.common.cloud.SolrZkClient;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.springframework.core.io.Resource;

public class MPIIndexBackupModel implements MPIEntryName{

	protected Context ctx;
	public MPIIndexBackupModel(Context ctx){
		this.ctx=ctx;
	}

	public List<Map<String,Object>> queryList() throws ModelDataOperationException{
		List<Map<String, Object>> resList = new ArrayList<Map<String,Object>>();
		// Before the application context is ready there is no static context to read the ZooKeeper
		// address from, so an empty list is returned instead of an error.
		if(!AppContextHolder.isReady()){
			return resList;
		}
		// Declared outside the try so the finally block can close the client even when a later
		// step fails.
		SolrZkClient solrZkClient = null;
		try {
			Context staticContext = AppContextHolder.getBean(Constants.staticContext, Context.class);
			String zkServerAddress = staticContext.value("server.solrZkAddress");
			solrZkClient = new SolrZkClient(zkServerAddress, Constants.zkClientTimeout);

			List<String> livenodes = solrZkClient.getSolrZooKeeper().getChildren(Constants.solrCloud_liveNodes, false);

			// Live node names go into a map only for constant-time membership checks when replicas
			// are filtered; key and value are the same name.
			Map<String, String> livenodesMap = new HashMap<String, String>();
			ObjectMapper mapper = new ObjectMapper();
			for(String livenode:livenodes){
				livenodesMap.put(livenode, livenode);
			}
			// Any live node can serve the cluster state, so the first one is used; with no live
			// nodes the result stays empty.
			if(livenodes!=null && livenodes.size() > 0){
				String solrBaseUrl = solrZkClient.getBaseUrlForNodeName(livenodes.get(0));
				// The zookeeper admin handler answers with JSON whose znode.data field holds
				// clusterstate.json as a string, which is why the response is parsed twice below.
				URL clusterJson = new URL(solrBaseUrl.concat("/zookeeper?detail=true&path=/clusterstate.json"));

				StringBuffer jsonBuffer = new StringBuffer("");
				BufferedReader reader = new BufferedReader(new InputStreamReader(clusterJson.openStream()));
				// Lines are joined without separators, which leaves the JSON intact because
				// newlines in JSON are only whitespace.
				for(String line = null; (line=reader.readLine())!=null;){
					jsonBuffer.append(line);
				}
				reader.close();
				Map<String,Object> znode = (Map<String, Object>) mapper.readValue(jsonBuffer.toString(), Map.class).get("znode");
				// znode.data is itself JSON text, so it is turned into a string and parsed again
				// into the nested collection, shards and replicas maps.
				Map<String, Object> dataMap = (Map<String, Object>) mapper.readValue(znode.get("data") + "", Map.class);
				List<Map<String, Object>> list = getReplicas(dataMap);
				for(Map<String, Object> map:list){
					// A replica is kept only if its node_name is among the live nodes. For
					// example, a replica on a stopped node is dropped even though the cluster
					// state still lists it.
					if(livenodesMap.containsKey(map.get("node_name"))){
						resList.add(map);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, whether from ZooKeeper, HTTP or JSON, is wrapped in one model
			// exception.
			throw new ModelDataOperationException(e);
		} finally {
			if(solrZkClient!=null)
				solrZkClient.close();
		}
		return resList;
	}


	/**
	 * Walks the nested cluster state depth-first. Under a key named replicas, each child map is
	 * one replica and is collected; any other map value is descended into; non-map values are
	 * ignored. For {c1:{shards:{s1:{replicas:{r1:{...},r2:{...}}}}}} it returns the r1 and r2
	 * maps.
	 */
	private List<Map<String, Object>> getReplicas(Map<String, Object> dataMap){
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		for(String key:dataMap.keySet()){
			Object object = dataMap.get(key);
			if(object instanceof Map){
				Map<String, Object> map = (Map<String, Object>) object;
				if("replicas".equals(key)){
					for(String replicaName:map.keySet()){
						list.add((Map<String, Object>) map.get(replicaName));
					}
				}else{
					list.addAll(getReplicas(map));
				}
			}
		}
		return list;
	}

	/**
	 * Maps each child element of the root from its key attribute to its value attribute; if a key
	 * appears twice, the last element's value is kept.
	 */
	public Map<String,String> getNeedBackup() throws ModelDataOperationException{
		Map<String,String> map = new HashMap<String, String>();
		try {
			Resource resource = ResourceCenter.load("classpath:","mpi/needBackup.xml", false);
			Document document = XMLHelper.getDocument(resource.getInputStream());
			List<Element> elList = document.getRootElement().elements();
			for(Element e:elList){
				map.put(e.attributeValue("key"), e.attributeValue("value"));
			}
			return map;
		} catch (IOException e) {
			throw new ModelDataOperationException(5002, e.getMessage(), e);
		} catch (DocumentException e) {
			throw new ModelDataOperationException(6000, e.getMessage(), e);
		}
	}

	/**
	 * Applies every key/value pair of every map in needBackups. An existing item with that key
	 * gets its value attribute replaced; otherwise a new item element is appended. The whole
	 * document is then written back through resource.getFile(), so the classpath resource must
	 * resolve to a file on disk.
	 */
	public void setNeedBackup(List<Map<String,String>> needBackups) throws ModelDataOperationException{
		try {
			Resource resource = ResourceCenter.load("classpath:","mpi/needBackup.xml", false);
			Document document = XMLHelper.getDocument(resource.getInputStream());
			Element rootEl = document.getRootElement();
			List<Element> elList = rootEl.elements();
			// Existing elements are indexed by key so that updates edit them in place instead of
			// adding a second element.
			Map<String,Element> map = new HashMap<String, Element>();
			for(Element e:elList){
				map.put(e.attributeValue("key"), e);
			}

			for(Map<String,String> needs:needBackups){
				for(String key:needs.keySet()){
					String value=needs.get(key);
					if(map.containsKey(key)){
						Element el = map.get(key);
						el.addAttribute("value", value);
					}else{
						Element newEl = rootEl.addElement("item");
						newEl.addAttribute("key", key);
						newEl.addAttribute("value", value);
					}
				}
			}
			XMLHelper.putDocument(resource.getFile(), document);
		} catch (IOException e) {
			throw new ModelDataOperationException(5002, e.getMessage(), e);
		} catch (DocumentException e) {
			throw new ModelDataOperationException(6000, e.getMessage(), e);
		}
	}
}
