/*
 * Opens Solr sessions by collection name from a configured map of connection pools. Each session
 * takes a connection from its pool and copies the pool's auto-commit-on-close setting and query
 * time-out.
 */
package com.dallavan.mpi.solr.session;

import com.dallavan.mpi.solr.connection.Connection;
import com.dallavan.mpi.solr.connection.SolrConnectionPool;
import com.dallavan.mpi.solr.connection.SolrConnectionPoolException;

import ctd.util.AppContextHolder;

import java.net.MalformedURLException;
import java.util.Map;

public class SolrSessionFactory {
    private Map<String,SolrConnectionPool> solrConnectionPools;
    /**
     * Filled on the first call to instance from the application-context bean "solrSessionFactory".
     */
    private static SolrSessionFactory ssf;
    
    public static SolrSessionFactory instance(){
        if(ssf == null){
            ssf = (SolrSessionFactory)AppContextHolder.getBean("solrSessionFactory");
        }
        return ssf;
    }
    
    public Session openSession(String collectionName) throws MalformedURLException {
        SolrConnectionPool pool = solrConnectionPools.get(collectionName);

        if (pool == null) {
            // A name with no configured pool fails here, before a connection is taken.
            throw new SolrConnectionPoolException(
                    "No configured connection pool for [" + collectionName + "].");
        }

        Session session = new SolrSession();
        Connection connection = pool.getConnection();
        session.setConnection(connection);
        // The pool's auto-commit-on-close flag becomes the session's autoCommit, which commits
        // after every write, not only at close.
        session.setAutoCommit(pool.isAutoCommitOnClose());
        session.setQueryTimeOut(pool.getQueryTimeOut());
        
        return session;
    }

    public Map<String, SolrConnectionPool> getSolrConnectionPools() {
        return solrConnectionPools;
    }

    public void setSolrConnectionPools(
            Map<String, SolrConnectionPool> solrConnectionPools) {
        this.solrConnectionPools = solrConnectionPools;
    }
}
