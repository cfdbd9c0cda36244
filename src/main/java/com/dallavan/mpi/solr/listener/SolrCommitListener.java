/*
 * Drains the MongoDB queues into Solr for each configured core. Records in the collection named
 * after the core are indexed, and records in the "<core>_remove" collection are deleted from Solr.
 * After a successful commit, the processed records are removed from MongoDB by _id range, so
 * records queued meanwhile with higher ids stay for a later execute. execute does nothing until
 * both the application context and the Solr server report ready, and indexer must be set before it
 * runs.
 */
package com.dallavan.mpi.solr.listener;

import com.dallavan.mpi.Constants;
import com.dallavan.mpi.core.IIndexer;
import com.dallavan.mpi.embadded.SolrServerWrapper;
import com.dallavan.mpi.solr.IndexCommitSummary;
import com.dallavan.mpi.solr.SolrWrapper;

import ctd.util.AppContextHolder;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrCommitListener {

	private final static Logger logger = LoggerFactory.getLogger(SolrCommitListener.class);

	private IIndexer indexer;
	//多项一起提交
	private int commitCount = 1000;

	/**
	 * A failure in one core is logged and the next core still runs; each wrapper is closed
	 * whatever happens.
	 */
	public void execute() {
		if (!AppContextHolder.isReady() || !SolrServerWrapper.isReady()) {
			return;
		}

		for (String core : Constants.INDEX_CORES) {
			SolrWrapper solr = new SolrWrapper(core);
			try {
				updateIndex(solr, core);
			} catch (RuntimeException e) {
				logger.error("Index submit error.[{}]", core, e);
			} finally {
				solr.close();
			}
		}
	}


	private void updateIndex(SolrWrapper solrWrap, String core) {

		// Totals indexed and removed records; the summary is written only when the total is
		// positive.
		int count = 0;

		// 索引创建
		MongoDBSolrImpl coreIndex;
		try {
			coreIndex = new MongoDBSolrImpl(core, commitCount);
		} catch (MongoDBException e1) {
			logger.error("Failed to get mongo connection, index mission abort.", e1);
			return;
		}
		// Fetches at most commitCount of the oldest queued records.
		List<Map<String, Object>> datas = coreIndex.findAll();
		if (datas.size() > 0) {
			logger.info("indexSubmit------>{}------>{}", core, datas.size());
			try{
				// If batch indexing or the commit fails, each record is retried alone and deleted
				// by content only after its own commit, so failing records stay queued.
				indexer.index(datas, solrWrap);
				solrWrap.commit();
				//根据自增id批量清除索引数据
				Map<String, Object> lastData = datas.get(datas.size() - 1);
				// The batch is sorted by ascending _id, so the last record's _id bounds the range
				// to delete; e.g. ids 1 to 1000 delete everything up to 1000.
				int maxId = (Integer) lastData.get("_id");
				coreIndex.removeById(maxId);
			}catch(Exception e){
				logger.error("Failed to create index, try to index one by one.", e);
				for(Map<String, Object> data : datas){
					try{
						indexer.index(data, solrWrap);
						solrWrap.commit();
						coreIndex.remove(data);
					}catch(Exception e1){
						logger.error("Index submit error.[{}]", data, e1);
					}
				}
			}
			
			count += datas.size();
		}

		// 索引移除
		MongoDBSolrImpl coreRemove;
		try {
			coreRemove = new MongoDBSolrImpl(core + "_remove", commitCount);
		} catch (MongoDBException e) {
			logger.error("Failed to get mongo connection, remove index mission abort.", e);
			return;
		}
		List<Map<String, Object>> removeDatas = coreRemove.findAll();
		if (removeDatas.size() > 0) {
			logger.info("indexRemove------>{}------>{}", core, removeDatas.size());
			try{
				for(Map<String, Object> record : removeDatas){
                    // Each remove record carries the Solr document id under removeId.
                    solrWrap.removeDocument((String)record.get("removeId"));
                }
				solrWrap.commit();
				//根据自增id批量清除索引数据
				Map<String, Object> lastData = removeDatas.get(removeDatas.size() - 1);
				int maxId = (Integer) lastData.get("_id");
				coreRemove.removeById(maxId);
			}catch(Exception e){
				logger.error("Failed to remove index data[{}].", removeDatas, e);
				// Nothing is removed from the queue here, so the next execute reads the same
				// records again, and no summary is written.
				return;
			}
			
			count += removeDatas.size();
		}

		if (count > 0)// 写入日志
			new IndexCommitSummary().add(core, count);
	}

	public IIndexer getIndexer() {
		return indexer;
	}

	public void setIndexer(IIndexer indexer) {
		this.indexer = indexer;
	}

	public int getCommitCount() {
		return commitCount;
	}

	public void setCommitCount(int commitCount) {
		this.commitCount = commitCount;
	}
}
