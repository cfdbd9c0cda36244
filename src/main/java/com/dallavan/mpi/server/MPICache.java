/*
 * Holds a process-wide list of key maps for requests in progress, so requests that share any
 * identifying value run one after another. createCacheElement turns request data into a flat map
 * of identifying values. It keeps fields whose string weight reaches the weight's datum, card and
 * certificate list entries keyed by type, and complete field groups. isInCache blocks while any
 * held map shares a key with an equal value, then adds the new map. removeCache removes an equal
 * map and wakes the waiters. One lock guards the wait and the removal, so a signal cannot slip in
 * between a check and the wait.
 */
package com.dallavan.mpi.server;

import com.dallavan.mpi.core.IWeight;
import com.dallavan.mpi.solr.Field;
import com.dallavan.mpi.util.MPIUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import wl.zs.utils.DateUtils;

public class MPICache {

    /**
     * Copy-on-write lets inCache iterate without copying while other threads add or remove
     * entries.
     */
    private static CopyOnWriteArrayList<Map<String, Object>> cache = new CopyOnWriteArrayList<Map<String, Object>>();

    private static ReentrantLock lock = new ReentrantLock();
    private static Condition condition = lock.newCondition();

    public static void isInCache(Map<String, Object> cacheElement) throws MPIServiceException {
        lock.lock();
        try {
            if (inCache(cacheElement)) {
                // Rechecks after each wake-up or 10-second timeout, so a missed signal only delays
                // a waiter and never strands it.
                for (;;) {
                    condition.await(10, TimeUnit.SECONDS);
                    if (!(inCache(cacheElement))) {
                        break;
                    }
                }
            }
            // The element is added while the lock is still held, so two matching requests cannot
            // both pass the check.
            MPICache.add2Cache(cacheElement);
        } catch (InterruptedException e) {
            throw new MPIServiceException(e.getMessage(), e);
        } finally {
            lock.unlock();
        }

    }

    /**
     * Two maps match when any key has equal non-null values in both. For example, {idCard=A}
     * matches a held {idCard=A, cardNo=B}, while keys that are null on either side are ignored.
     */
    private static synchronized boolean inCache(Map<String, Object> data) {
        for (Map<String, Object> m : cache) {
            for (String key : data.keySet()) {
                if (data.get(key) != null && m.get(key) != null) {
                    if (data.get(key).equals(m.get(key))) {
                        return true;
                    }
                }

            }

        }
        return false;

    }

    private static void add2Cache(Map<String, Object> data) {
        cache.add(data);
    }

    public static Map<String, Object> createCacheElement(Map<String, Object> data, IWeight weight) {

        Map<String, Object> map = new HashMap<String, Object>();
        for (String key : data.keySet()) {
            Object value = data.get(key);
            if (value == null) {
                continue;
            }
            Field f = weight.getField(key);
            // Only fields that have a string weight can become keys; an unknown field or one
            // without a string weight is skipped.
            if (f == null || !f.hasStringWeight()) {
                continue;
            }
            float stringWeight = f.getWeight(Field.Type.string);
            if (stringWeight >= weight.getDatumn()) {
                if (value instanceof List) {
                    // Each list entry gives one key: a key containing "Type", or equal to
                    // "sourceId", supplies the type, and a key containing "No", or equal to
                    // "localId", supplies the number. For example, cards entry {cardTypeCode=01,
                    // cardNo=123} yields "cards.cardTypeCode_01"=123. A later matching key in the
                    // same entry overwrites an earlier one, and the number is cast to String.
                    for (Map<String, Object> m : (List<Map<String, Object>>) value) {
                        String type = null;
                        String no = null;
                        for (String k : m.keySet()) {
                            if (m.get(k) == null || "".equals(m.get(k))) {
                                continue;
                            }
                            if (k.contains("Type") || k.equals("sourceId")) {
                                type = k + "_" + m.get(k);
                            } else if (k.contains("No") || k.equals("localId")) {
                                no = (String) m.get(k);
                            }
                        }
                        if (type != null && no != null) {
                            map.put(key + "." + type, no);
                            copyField(map, key, type, no);
                        }
                    }
                } else {
                    copyField(map, key, value);
                    map.put(key, value);
                }

            }
        }
        List<Map<String, Object>> groupList = weight.getGroups();
        // A group contributes only if its weight reaches the datum and every one of its fields is
        // present. For fields a and b with values X and Y, the key is "a_b_" and the value is
        // "X_Y_". Dates are first formatted by DateUtils.
        for (Map<String, Object> group : groupList) {
            List<Field> fields = (List<Field>) group.get("fields");
            float groupWeight = Float.parseFloat(String.valueOf(group.get("groupWeight")));
            if (groupWeight < weight.getDatumn()) {
                continue;
            }
            StringBuilder groupKey = new StringBuilder();
            StringBuilder groupValue = new StringBuilder();
            boolean complete = true;
            for (Field f : fields) {
                String key = f.getName();
                Object value = data.get(key);
                if (value == null) {
                    complete = false;
                    break;
                } else {
                    groupKey.append(key).append("_");
                    if (value instanceof Date) {
                        value = DateUtils.toString((Date) value);
                    }

                    groupValue.append(value).append("_");
                    continue;
                }
            }
            if (complete) {
                map.put(groupKey.toString(), groupValue.toString());
            }

        }
        return map;
    }

    /**
     * Adds the list-style alias for a scalar card or id number, using the default type code. This
     * lets a plain cardNo match a cards list entry of the default type.
     */
    private static void copyField(Map<String, Object> map, String key, Object value) {
        if ("cardNo".equals(key)) {
            String defaultType = MPIUtil.getDefaultTypeCode("cardNo");
            String type = "cards.cardTypeCode_" + defaultType;
            map.put(type, value);
        } else if ("idCard".equals(key)) {
            String defaultType = MPIUtil.getDefaultTypeCode("idCard");
            String type = "certificates.certificateTypeCode_" + defaultType;
            map.put(type, value);
        }
    }

    /**
     * The reverse of the scalar alias: for type "cardTypeCode_01", the text after the first
     * underscore is "01". If that equals the default card type, the number is also stored under
     * plain "cardNo".
     */
    private static void copyField(Map<String, Object> map, String key, String type, Object value) {
        if ("cards".equals(key)) {
            String defaultType = MPIUtil.getDefaultTypeCode("cardNo");
            String typeValue = type.substring(type.indexOf("_") + 1);
            if (typeValue.equals(defaultType)) {
                map.put("cardNo", value);
            }
        } else if ("certificates".equals(key)) {
            String defaultType = MPIUtil.getDefaultTypeCode("idCard");
            String typeValue = type.substring(type.indexOf("_") + 1);
            if (typeValue.equals(defaultType)) {
                map.put("idCard", value);
            }
        }
    }

    /**
     * 以map的方式，移除缓存内的存储的一组单个信息
     */
    public static void removeCache(Map<String, Object> map) {
        // A null map is ignored. Otherwise the map is removed by equality, and every waiter in
        // isInCache is woken to recheck.
        if (map == null) {
            return;
        }
        lock.lock();
        try {
            cache.remove(map);
            condition.signalAll();
        } finally {
            lock.unlock();
        }

    }
}
