/*
 * Moves pending rows from the MPI_TempInfo and MPI_Logger tables into the Solr cores "core1" and
 * "core2", then deletes the rows it indexed. execute returns at once unless the application
 * context and Solr are ready, no run is in progress and this node is not a slave. It then opens
 * one Hibernate session and one MPISolrOperation, which both batch methods share, and closes both
 * when done. Each batch reads at most commitCount rows ordered by recordId, indexes and commits
 * them to Solr, and only then deletes every row up to the highest recordId read, so rows left by a
 * failure are picked up again on the next run.
 */
package com.dallavan.mpi.solr.schedule;

import com.dallavan.mpi.core.HierarchyHolder;
import com.dallavan.mpi.dic.MultiFields;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;
import com.dallavan.mpi.solr.embadded.SolrServerFactory;

import ctd.util.AppContextHolder;
import ctd.util.message.MessageCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrCommitSchedule{
    private static final Logger logger = LoggerFactory.getLogger(SolrCommitSchedule.class);
    /**
     * Maximum number of rows read from each table per run, passed to setMaxResults; defaults to
     * 1000.
     */
    private int commitCount = 1000;
    private SessionFactory sessionFactory;
    /**
     * When false, sendSolrUpdateMsg returns without publishing anything.
     */
    private boolean sendMessage;
    /**
     * Cleared while a run is in progress so that a call arriving meanwhile returns without work;
     * the finally block in execute sets it back.
     */
    private boolean idle = true;
    
    public void execute(){
        if(!AppContextHolder.isReady()||!SolrServerFactory.isReady()){
            return;
        }
        if(!this.idle){
            return;
        }
        
        HierarchyHolder hh = HierarchyHolder.instance();
        if(hh.isSlave()){
            return;
        }
        // Cleared only after every early-return check has passed, so those returns can never leave
        // the flag false.
        this.idle = false;
        Session ss = null;
        MPISolrOperation solrOperater = new MPISolrOperation();
        try{
            ss = this.sessionFactory.openSession();
            // The TempInfo batch runs before the logger batch; failures while indexing or deleting
            // are caught and logged inside each method, so such a failure in the first batch does
            // not stop the second.
            this.updateMpiToSolr(solrOperater,ss);
            this.updateLoggerTosolr(solrOperater, ss);
        }finally{
            this.idle = true;
            if(ss!=null&&ss.isOpen()){
                ss.close();
            }
            // Closed in the finally block together with the Hibernate session, so neither stays
            // open when a batch throws.
            solrOperater.close();
        }
        
    }

    private void updateMpiToSolr(MPISolrOperation solrOperater,
            Session ss) {
        StringBuilder hql = new StringBuilder("from ").append("MPI_TempInfo");
        hql.append(" order by recordId");
        Query query = ss.createQuery(hql.toString());
        query.setMaxResults(this.commitCount);
        @SuppressWarnings("unchecked")
        List<Map<String,Object>> datas = query.list();
        
        if(datas.size()>0){
            // Rows are ordered by recordId, so the last row holds the highest id of the batch; for
            // ids "A001" to "A003" the later delete removes every row with recordId <= 'A003'.
            String maxId = (String)datas.get(datas.size()-1).get("recordId");
            ss.beginTransaction();
            try{
                // Multi-valued fields are split into lists before the batch goes to core1; core2
                // receives its rows unchanged.
                solrOperater.index(normalizeMultiFields(datas), "core1");
                solrOperater.commit();
                // Published after the Solr commit and before the delete, so if the delete fails,
                // the message has already gone out and the rows stay in the table.
                this.sendSolrUpdateMsg(datas);
                StringBuilder dql = new StringBuilder("delete from ").append("MPI_TempInfo");
                dql.append(" where recordId <= '").append(maxId).append("'");
                ss.createQuery(dql.toString()).executeUpdate();
                ss.getTransaction().commit();
            }catch(Exception e){
                // Any failure rolls back the delete, leaving the rows to be indexed again on the
                // next run.
                ss.getTransaction().rollback();
                logger.error("Failed to create index.",e);
            }
        }
    }

    /**
     * Works like updateMpiToSolr but sends rows to core2 without splitting fields or sending a
     * message. The transaction begins only after the Solr commit, which is why the rollback checks
     * isActive: an indexing failure happens while no transaction is open.
     */
    private void updateLoggerTosolr(MPISolrOperation solrOperater,
            Session ss) {
        StringBuffer hql = new StringBuffer();
        hql.append("from ").append("MPI_Logger");
        hql.append(" order by recordId");
        Query query = ss.createQuery(hql.toString());
        query.setMaxResults(this.commitCount);
        @SuppressWarnings("unchecked")
        List<Map<String,Object>> datas = query.list();
        if(datas.size()>0){
            String maxId = (String)datas.get(datas.size()-1).get("recordId");
            try{
                solrOperater.index(datas, "core2");
                solrOperater.commit();
                StringBuffer dql = new StringBuffer("delete from ").append("MPI_Logger");
                dql.append(" where recordId <= '").append(maxId).append("'");
                ss.beginTransaction();
                ss.createQuery(dql.toString()).executeUpdate();
                ss.getTransaction().commit();
            }catch(Exception e){
                if(ss.getTransaction().isActive()){
                    ss.getTransaction().rollback();
                }
                logger.error("Failed to create logger index.",e);
            }    
        }
        
    }

    
    
    /**
     * Builds a fixed prefix followed by the mpiId of each row, separated by commas, and publishes
     * it on the "mpimsg" topic; a row without mpiId adds "null".
     */
    private void sendSolrUpdateMsg(List<Map<String, Object>> datas) {
        if(!sendMessage){
            return;
        }
        StringBuffer msg = new StringBuffer("MPI\u7d22\u5f15\u5df2\u7ecf\u66f4\u65b0. \u66f4\u65b0\u7684MPIID\u4e3a:[");
        for(Map<String,Object> map:datas){
            String mpiId = (String)map.get("mpiId");
            msg.append(mpiId).append(",");
        }
        // Replaces the trailing comma with "]"; callers pass a non-empty list, so ids "a" and "b"
        // end as "[a,b]".
        msg.replace(msg.length()-1, msg.length(), "]");
        MessageCenter.pub("mpimsg", msg.toString());
    }

    /**
     * Copies each row into a new map, dropping null values. For keys in
     * MultiFields.multiFieldsList the value is split on commas into a list of strings, so "x,y"
     * becomes ["x", "y"] and, because split drops trailing empty strings, "x,," becomes ["x"].
     */
    private List<Map<String, Object>> normalizeMultiFields(
            List<Map<String, Object>> datas) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for(Map<String,Object> data:datas){
            Map<String,Object> map = new HashMap<String,Object>();
            Iterator<String> it = data.keySet().iterator();
            while(it.hasNext()){
                String key = it.next();
                Object value = data.get(key);
                if(value ==null){
                    continue;
                }
                if(MultiFields.multiFieldsList.contains(key)){
                    String[] vs = value.toString().split(",");
                    List<String> l = new ArrayList<String>();
                    for(String v:vs){
                        l.add(v);
                    }
                    map.put(key, l);
                }else{
                    map.put(key, value);
                }
            }
            list.add(map);
        }
        return list;
    }

    

    
    public int getCommitCount() {
        return commitCount;
    }

    public void setCommitCount(int commitCount) {
        this.commitCount = commitCount;
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void setSendMessage(boolean sendMessage) {
        this.sendMessage = sendMessage;
    }

    public boolean isSendMessage() {
        return sendMessage;
    }
    
    
}
