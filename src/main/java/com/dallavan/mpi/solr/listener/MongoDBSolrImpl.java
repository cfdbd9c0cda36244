/*
 * Wraps one collection of the "solr" MongoDB database as a queue of pending index records. add
 * stamps each map with an ascending integer _id, findAll reads the oldest records up to the fetch
 * limit, and removeById deletes everything up to a given _id. The _id counters are static and
 * keyed by collection name, so all instances in the JVM share them. Each counter is seeded lazily
 * from the highest _id already stored, under a per-name write lock. Maps are turned into DBObjects
 * through Map2DB before every query or write.
 */
package com.dallavan.mpi.solr.listener;

import com.dallavan.mpi.util.KeyEntityRWLockManager;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.WriteConcern;

import ctd.util.MongoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MongoDBSolrImpl {

    private String dbName;
    private int limit;
    private DBCollection dbConn;

    /**
     * Per-collection-name _id counters shared by all instances; an entry is created on the first
     * add for that name.
     */
    private static Map<String, AtomicInteger> counters = new ConcurrentHashMap<String, AtomicInteger>();
    /**
     * Per-name read/write locks guarding the creation of counter entries.
     */
    private static final KeyEntityRWLockManager lock = new KeyEntityRWLockManager();

    public MongoDBSolrImpl(String collectionName) throws MongoDBException {
        this(collectionName, 1000);
    }

    /**
     * Initialises MongoUtil if it has no client yet and turns any failure there into a
     * MongoDBException; fetchLimit caps how many records findAll returns.
     */
    public MongoDBSolrImpl(String collectionName, int fetchLimit) throws MongoDBException {
        dbName = "solr";
        limit = 1000;

        Mongo svr = MongoUtil.getMongo();

        if (svr == null) {
            try {
                MongoUtil.init();
                svr = MongoUtil.getMongo();
            } catch (Exception e) {
                throw new MongoDBException("mongodb: 无法正常启动,请检查配置!", e);
            }
        }

        DB db = svr.getDB(this.dbName);
        this.dbConn = db.getCollection(collectionName);
        this.limit = fetchLimit;
    }

    /**
     * Inserts each map in order and returns only the count from the last insert, or -1 for an
     * empty list.
     */
    public int add(List<Map<String, Object>> obj) {
        int result = -1;
        for (Map<String, Object> data : obj)
            result = add(data);
        return result;
    }

    public int add(Map<String, Object> obj) {
        int result = -1;

        // Overwrites any _id already in the caller's map, so the passed map is modified.
        int index = this.getIdCount();
        obj.put("_id", index);

        DBObject dbObject = Map2DB(obj);
        // WriteConcern.SAFE waits for the server to acknowledge the insert before the count is
        // read.
        result = this.dbConn.insert(dbObject, WriteConcern.SAFE).getN();

        return result;
    }

    public Map<String, Object> findOne(Map<String, Object> object) {
        Map<String, Object> obj = null;
        // Every map entry becomes an equality filter; the method returns null when nothing
        // matches.
        DBObject result = this.dbConn.findOne(Map2DB(object));
        if (result != null)
            obj = result.toMap();

        return obj;
    }

    public List<Map<String, Object>> findAll() {
        List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
        DBObject orderBy = new BasicDBObject();
        orderBy.put("_id", 1);
        // Ascending _id returns the oldest records first, so the last element holds the batch's
        // highest _id; e.g. with ids 1 to 2500 stored and limit 1000, ids 1 to 1000 come back.
        List<DBObject> list = this.dbConn.find().sort(orderBy).limit(limit).toArray();
        for (DBObject dbObj : list)
            resultList.add(dbObj.toMap());
        return resultList;
    }

    /**
     * Builds an $or of one single-field equality per non-null entry and returns at most the one
     * match with the highest _id; returns null when every value is null or the map is empty, and
     * an empty list when nothing matches.
     */
    public List<Map<String, Object>> findOr(Map<String, Object> data) {

        List<Map<String, Object>> list = MapToList(data);
        if (list.size() == 0)
            return null;

        Map<String, Object> object = new HashMap<String, Object>();
        object.put("$or", list);

        DBObject orderBy = new BasicDBObject();
        orderBy.put("_id", -1);
        List<DBObject> result = this.dbConn.find(Map2DB(object)).sort(orderBy).limit(1).toArray();
        List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
        if (result.size() > 0) {
            for (DBObject dbObj : result)
                resultList.add(dbObj.toMap());
        }

        return resultList;
    }

    /**
     * Splits a map into one-entry maps and drops null values; e.g. {a:1, b:null} gives [{a:1}].
     */
    private List<Map<String, Object>> MapToList(Map<String, Object> map) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (String key : map.keySet()) {
            Object value = map.get(key);
            if (value != null) {
                Map<String, Object> f = new HashMap<String, Object>();
                f.put(key, value);
                list.add(f);
            }
        }

        return list;
    }

    public int remove(Map<String, Object> obj) {

        return this.dbConn.remove(Map2DB(obj)).getN();
    }

    /**
     * Deletes every record whose _id is at most id and returns the deleted count.
     */
    public int removeById(int id) {

        DBObject lte = new BasicDBObject();
        lte.put("$lte", id);

        DBObject condition = new BasicDBObject();
        condition.put("_id", lte);

        return this.dbConn.remove(condition).getN();
    }

    public static DBObject Map2DB(Map<String, Object> obj) {
        return new BasicDBObject(obj);
    }

    /**
     * 获取自增id，这里为了实现方便只支持每个队列只有一个服务器单例
     * 
     * @return
     */
    private int getIdCount() {
        // The collection name keys both the counter and its lock.
        String core = this.dbConn.getName();

        AtomicInteger counter = null;
        // Fast path that looks up an existing counter; the read lock is released only if it was
        // acquired.
        boolean isLock = lock.tryReadLock(core);
        try {
            counter = counters.get(core);
        } finally {
            if (isLock) {
                lock.readUnlock(core);
            }
        }
        // The map is read again under the write lock, so two threads racing here seed the counter
        // only once.
        if (counter == null) {
            try {
                lock.writeLock(core);
                counter = counters.get(core);
                if (counter == null) {
                    // Seeding from the stored maximum keeps new ids above records already queued;
                    // e.g. a max _id of 42 makes the next id 43.
                    int i = getDBMaxId();
                    counter = new AtomicInteger(i);
                    counters.put(core, counter);
                }
            } finally {
                lock.writeUnlock(core);
            }
        }

        // The atomic increment gives distinct ids to concurrent adds within this JVM.
        return counter.incrementAndGet();
    }

    /**
     * 查询索引数据库的最大id
     * 
     * @return
     */
    private int getDBMaxId() {

        // Stays 0 for an empty collection, so the first id issued is 1.
        int result = 0;

        DBObject orderBy = new BasicDBObject();
        orderBy.put("_id", -1);
        List<DBObject> list = this.dbConn.find().sort(orderBy).limit(1).toArray();

        if (list.size() > 0) {
            Map<String, Object> obj = list.get(0).toMap();
            // Requires _id to be an Integer, as add stores it; any other type fails this cast.
            result = (Integer) obj.get("_id");
        }

        return result;
    }
}
