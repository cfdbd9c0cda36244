/*
 * Keeps a running count per index core in MongoDB, using one collection per core in the
 * indexCommitSummary database, each holding a document matched by coreName. The constructor
 * connects, initialising the shared client first if none exists; add increments the count,
 * getCommitCount reads it, and reset sets it to zero.
 */
package com.dallavan.mpi.solr;

import com.dallavan.mpi.Constants;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;

import ctd.util.MongoUtil;

public class IndexCommitSummary {
	private String dbName = "indexCommitSummary";
	private DB db;

	public IndexCommitSummary() {
		Mongo svr = MongoUtil.getMongo();
		if (svr == null) {
			try {
				MongoUtil.init();
				svr = MongoUtil.getMongo();
			} catch (Exception e) {
				throw new RuntimeException("mongodb: 无法正常启动,请检查配置!", e);
			}
		}
		db = svr.getDB(dbName);
	}

	public int getCommitCount(String core) {
		DBCollection collection = db.getCollection(core);
		if (collection != null) {
			DBObject dbo = collection.findOne(new BasicDBObject("coreName", core));
			if (dbo != null) {
				// The cast expects count to be stored as an Integer.
				Integer i = (Integer)dbo.get("count");
				if (i != null)
					return i.intValue();
			}
		}
		return 0;
	}

	public int add(String core, int count) {
		DBCollection collection = db.getCollection(core);
		if (collection != null) {
			DBObject q = new BasicDBObject("coreName", core);
			DBObject dbo = collection.findOne(q);
			if (dbo != null) {
				Integer i = (Integer)dbo.get("count");
				if (i == null) {
					// A document without count is treated as zero.
					i = 0;
				}
				// For example, a stored 3 plus count 2 saves and returns 5.
				dbo.put("count", i + count);
				collection.update(q, dbo);
				return i + count;
			} else {
				// The first add for a core creates its document with the given count.
				DBObject o = new BasicDBObject("coreName", core);
				o.put("count", count);
				collection.insert(o);
				return count;
			}
		}
		return 0;
	}

	public void reset(String core) {
		DBCollection collection = db.getCollection(core);
		if (collection != null) {
			DBObject q = new BasicDBObject("coreName", core);
			DBObject dbo = collection.findOne(q);
			if (dbo != null) {
				Integer i = (Integer)dbo.get("count");
				// Reset changes only a document that already has a count and never creates one.
				if (i != null) {
					dbo.put("count", 0);
					collection.update(q, dbo);
				}

			}
		}
	}

	public void reset() {
		for (String core : Constants.INDEX_CORES) {
			reset(core);
		}
	}
}
