/*
 * SolrSessionFactory supplies the connection, the auto-commit flag and the query time limit. When
 * autoCommit is set, each save and delete is committed straight after it; otherwise changes stay
 * uncommitted until commit is called. close closes the connection and then marks the session
 * closed.
 */
package com.dallavan.mpi.solr.session;

import com.dallavan.mpi.solr.connection.Connection;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.response.CoreAdminResponse;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.CoreAdminParams;
import org.apache.solr.common.util.NamedList;

/**
 * Session over one pooled Connection; every operation goes to the connection's SolrServer.
 */
public class SolrSession implements Session{
    /**
     * Must be set before any operation, since every method dereferences it.
     */
    private Connection connection;
    private boolean autoCommit=false;
    private boolean closed = false;
    /**
     * Passed to setTimeAllowed on every query; stays -1 unless setQueryTimeOut is called.
     */
    private int queryTimeOut = -1;
    @Override
    public SolrQuery createQuery(String queryString) {
        return new SolrQuery(queryString);
    }
    
    @Override
    public SolrQuery createQuery() {
        return new SolrQuery();
    }
    
    @Override
    public void close() {
        // The connection is closed before the flag is set, so if close throws, isClosed still
        // returns false.
        connection.close();
        closed = true;
    }
    @Override
    public void setConnection(Connection conn) {
        this.connection = conn;
    }
    @Override
    public Connection getConnection() {
        return this.connection;
    }
    @Override
    public void setAutoCommit(boolean auto) {
        this.autoCommit = auto;
    }
    
    @Override
    public boolean isAuctoCommit() {
        return autoCommit;
    }
    
    @Override
    public void save(SolrInputDocument doc) throws SolrServerException, IOException {
        SolrServer server = connection.getServer();
        server.add(doc);
        if(autoCommit){
            this.commit();
        }
    }
    
    @Override
    public void save(Collection<SolrInputDocument> list)throws SolrServerException, IOException {
        SolrServer server = connection.getServer();
        server.add(list);
        if(autoCommit){
            this.commit();
        }
    }

    @Override
    public void deleteById(String id) throws SolrServerException, IOException {
        SolrServer server = connection.getServer();
        server.deleteById(id);
        if(autoCommit){
            this.commit();
        }
    }
    
    @Override
    public void deleteByIds(List<String> ids) throws SolrServerException, IOException {
        SolrServer server = connection.getServer();
        server.deleteById(ids);
        if(autoCommit){
            this.commit();
        }
    }

    @Override
    public void deleteAll() throws SolrServerException, IOException {
        SolrServer server = connection.getServer();
        // "*:*" matches every document in the index.
        server.deleteByQuery("*:*");
        if(autoCommit){
            this.commit();
        }
    }

    @Override
    public void delete(String query) throws SolrServerException, IOException {
        SolrServer server = connection.getServer();
        server.deleteByQuery(query);
        if(autoCommit){
            this.commit();
        }
    }

    @Override
    public QueryResponse query(SolrQuery query) throws SolrServerException{
        SolrServer server = connection.getServer();
        // Overwrites any time limit the caller already set on the query.
        query.setTimeAllowed(queryTimeOut);
        return server.query(query);
    }

    @Override
    public void commit() throws SolrServerException, IOException {
        SolrServer server = connection.getServer();
        server.commit();
    }
    
    @Override
    public void commit(boolean waitFlush, boolean waitSearcher, boolean softCommit) throws SolrServerException,IOException{
        SolrServer server = connection.getServer();
        server.commit(waitFlush, waitSearcher, softCommit);
    }

    @Override
    public NamedList<Object> getCoreStatus(String coreName)throws SolrServerException,IOException {
        SolrServer server = connection.getServer();
        
        CoreAdminRequest request = new CoreAdminRequest();
        // Without a core name the same request reports every core, as the method below does.
        request.setCoreName(coreName);
        request.setAction(CoreAdminParams.CoreAdminAction.STATUS);
        CoreAdminResponse response = request.process(server);
        return response.getCoreStatus(coreName);
    }

    @Override
    public NamedList<NamedList<Object>> getCoreStatus()throws SolrServerException,IOException {
        SolrServer server = connection.getServer();
        
        CoreAdminRequest request = new CoreAdminRequest();
        request.setAction(CoreAdminParams.CoreAdminAction.STATUS);
        CoreAdminResponse response = request.process(server);
        return response.getCoreStatus();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void optimize() throws SolrServerException, IOException {
        SolrServer server = connection.getServer();
        server.optimize();
    }

    @Override
    public void setQueryTimeOut(int queryTimeOut) {
        this.queryTimeOut = queryTimeOut;
    }

}
