/*
 * Contract for one unit of work against a Solr server: building queries, adding and deleting
 * documents, committing, querying, optimizing and reading core status.
 */
package com.dallavan.mpi.solr.session;

import com.dallavan.mpi.solr.connection.Connection;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;

public interface Session {
    public void setConnection(Connection connection);
    
    public Connection getConnection();
    
    public SolrQuery createQuery(String queryString);
    
    public SolrQuery createQuery();
    
    public void close();
    
    public boolean isClosed();
    
    /**
     * In SolrSession, when true, each save and delete is committed straight after it; otherwise
     * writes wait for an explicit commit.
     */
    public void setAutoCommit(boolean autoCommit);
    
    /**
     * Time limit given to every query made through the session.
     */
    public void setQueryTimeOut(int queryTimeOut);
    
    public boolean isAuctoCommit();
    
    public void commit() throws SolrServerException,IOException;
    
    /**
     * Commit with explicit flush, searcher-wait and soft-commit flags.
     */
    public void commit(boolean waitFlush, boolean waitSearcher, boolean softCommit) throws SolrServerException, IOException;
    
    public void save(SolrInputDocument doc)throws SolrServerException,IOException;
    
    public void save(Collection<SolrInputDocument> list)throws SolrServerException,IOException;
    
    public void deleteById(String id) throws SolrServerException,IOException;
    
    public void deleteByIds(List<String> ids) throws SolrServerException,IOException;
    
    /**
     * Removes every document in the index.
     */
    public void deleteAll() throws SolrServerException,IOException;
    
    /**
     * Deletes the documents matching the given query string.
     */
    public void delete(String query) throws SolrServerException,IOException;
    
    public QueryResponse query(SolrQuery query) throws SolrServerException;
    
    public void optimize() throws SolrServerException,IOException;
    
    /**
     * Status of one named core, as reported by a core-admin STATUS request.
     */
    public NamedList<Object> getCoreStatus(String core) throws SolrServerException,IOException;
    
    /**
     * Status of all cores, keyed by core name.
     */
    public NamedList<NamedList<Object>> getCoreStatus() throws SolrServerException,IOException;
    
}
