/*
 * Runs a scheduled job that asks Solr replicas to take index backups. The ZooKeeper address from
 * the static context is only checked for presence. Replica rows and per-node backup flags come
 * from MPIIndexBackupModel. The rows are grouped by core and shard, each chosen replica's
 * replication handler gets a backup request over HTTP, and the JSON reply is logged. A failed
 * request is logged and the loop goes on, while a model failure ends the run.
 */
package com.dallavan.mpi.solr.schedule;

import com.dallavan.mpi.model.MPIIndexBackupModel;
import com.dallavan.mpi.model.ModelDataOperationException;
import com.dallavan.mpi.solr.embadded.SolrException;
import com.fasterxml.jackson.databind.ObjectMapper;

import ctd.util.AppContextHolder;
import ctd.util.context.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import wl.zs.utils.StringUtils;

public class IndexBackupSchedule {
	Logger logger = LoggerFactory.getLogger(IndexBackupSchedule.class);

	private String title = "backup index ";

	public IndexBackupSchedule() {
	
	}

	public void execute() throws IOException {
		if (!AppContextHolder.isReady()) {
			return;
		}
		Context ctx = AppContextHolder.getBean("staticContext", Context.class);
		String zkServerAddress = ctx.value("server.solrZkAddress");
		if (StringUtils.isEmpty(zkServerAddress)) {
			logger.error("solr zkServerAddress missing",new SolrException(
					"solr zkServerAddress missing."));
			return;
		}
		try {
			MPIIndexBackupModel indexBackupModel = new MPIIndexBackupModel(new Context());
			List<Map<String, Object>> list = indexBackupModel.queryList();
			Map<String, List<Map<String, Object>>> coreMap = new HashMap<String, List<Map<String, Object>>>();
			Map<String, String> needBackupMap = indexBackupModel.getNeedBackup();
			for (Map<String, Object> map : list) {
				String coreName = map.get("core").toString();
				String shardName = map.get("shard").toString();
				// The key joins core and shard, so core "c1" with shard "shard1" gives
				// "c1_shard1". This first pass only gathers the replicas per key for the leader
				// test below.
				String key = coreName.concat("_").concat(shardName);
				if (coreMap.containsKey(key)) {
					List<Map<String, Object>> shardList = coreMap.get(key);
					shardList.add(map);
					continue;
				}
				List<Map<String, Object>> newList = new ArrayList<Map<String, Object>>();
				newList.add(map);
				coreMap.put(key, newList);
			}

			for(Map<String, Object> map : list){
				String coreName = map.get("core").toString();
				String shardName = map.get("shard").toString();
				//分片或者非leader节点备份
				if("true".equals(map.get("leader")) && coreMap.get(coreName.concat("_").concat(shardName)).size() > 1){
					continue;
				}
				//不备份的点
				if(!"1".equals(needBackupMap.get(map.get("base_url").toString().concat("/").concat(map.get("core").toString())))){
					continue;
				}
				StringBuffer backupUrl = new StringBuffer("");
				// The request asks the core's replication handler for command=backup with a JSON
				// response.
				backupUrl.append(map.get("base_url")).append("/").append(map.get("core")).append("/")
						.append("replication").append("?")
						.append("command").append("=").append("backup").append("&")
						.append("wt").append("=").append("json");
				try {
					URL url = new URL(backupUrl.toString());
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(url.openStream()));
					StringBuffer responseBuffer = new StringBuffer("");
					String line = null;
					while ((line = reader.readLine()) != null) {
						responseBuffer.append(line);
					}
					// The reply is parsed into a Map only for the log line. A reply that is not
					// JSON makes Jackson throw an exception that is an IOException, which the
					// catch below handles.
					logger.info(this.title.concat(backupUrl.toString()).concat(String.valueOf(new ObjectMapper().readValue(responseBuffer.toString(), Map.class))));
					reader.close();
				} catch (IOException e) {
					// A failure for one replica is logged and the loop moves on to the next row.
					logger.error(this.title + e.getMessage(), e);
					e.printStackTrace();
				}

			}
		} catch (ModelDataOperationException e) {
			logger.error(this.title + e.getMessage(), e);
			e.printStackTrace();
		}

	}

}
