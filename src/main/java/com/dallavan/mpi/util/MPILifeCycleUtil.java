/*
 * Derives a person's life-cycle stage from the birthday in a result row. It computes the age at
 * the current date and matches it against the min/max ranges in the "lifeCycleCode" dictionary
 * configuration. That dictionary is read once and cached in a static list.
 */
package com.dallavan.mpi.util;

import ctd.dictionary.Dictionaries;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 主索引 - 生命周期工具类
 *
 */
public class MPILifeCycleUtil extends MPIUtil {
    /**
     * Holds one map of attribute names to values per dictionary element, and stays null until
     * getLifeCycleDic first runs.
     */
    private static List<Map<String, String>> items = null;

    /**
     * Only the first row of res is read and updated. An empty list, or a null or unparsable
     * birthday, leaves it unchanged.
     */
    public static void loadLifeCycle(Map<String, Object> person, List<Map<String, Object>> res) {
        if (res.size() > 0 && res.get(0).containsKey("birthday") && res.get(0).get("birthday") != null) {
            // This placeholder is always overwritten by one of the two branches below.
            Date birthday = new Date();
            if (res.get(0).get("birthday") instanceof String) {
                try {
                    // An unparsable string leaves the row unchanged, as a null birthday does.
                    birthday = new SimpleDateFormat("yyyy-MM-dd").parse((String) res.get(0).get("birthday"));
                } catch (ParseException e) {
                    return;
                }
            } else {
                // Any birthday that is not a String must be a Date, otherwise the cast throws
                // ClassCastException.
                birthday = (Date) res.get(0).get("birthday");
            }
            int age = MPIUtil.calculateAge(birthday, new Date());

            List<Map<String, String>> items = MPILifeCycleUtil.getLifeCycleDic();

            // The first entry whose inclusive range holds the age wins, so with min 0 and max 6 an
            // age of 6 matches. If no entry matches, no code is written.
            for (Map<String, String> item : items) {
                // Each entry needs numeric min and max attributes, otherwise parseInt throws
                // NumberFormatException.
                int min = Integer.parseInt(item.get("min"));
                int max = Integer.parseInt(item.get("max"));
                if (age >= min && age <= max) {
                    res.get(0).put("lifeCycleCode", item.get("key"));
                    res.get(0).put("lifeCycleCode_text", item.get("text"));
                    break;
                }
            }
        }
    }


    /**
     * Synchronized so that concurrent first calls build the list only once. Callers get the cached
     * list itself, not a copy.
     */
    public static synchronized List<Map<String, String>> getLifeCycleDic() {
        if (items == null) {
            Document dictionary = Dictionaries.instance().getConfigDoc("lifeCycleCode");
            items = new ArrayList<Map<String, String>>();

            Element root = dictionary.getRootElement();
            // Each child element of the root becomes one record, which supplies the key, text, min
            // and max read by loadLifeCycle.
            for (Iterator<Element> iter = root.elementIterator(); iter.hasNext(); ) {
                Element element = iter.next();
                Iterator<Attribute> attrIter = element.attributeIterator();
                Map<String, String> rec = new HashMap<String, String>();
                while (attrIter.hasNext()) {
                    Attribute attribute = attrIter.next();
                    rec.put(attribute.getName(), attribute.getStringValue());
                }
                items.add(rec);
            }
        }

        return items;
    }
}
