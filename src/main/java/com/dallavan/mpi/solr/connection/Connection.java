/*
 * Wraps one SolrServer with usage tracking. setInUse(true) counts a holder and marks the
 * connection busy. close drops a holder, frees the connection only when no holders remain, and
 * stamps lastUseTime so idle time can be measured.
 */
package com.dallavan.mpi.solr.connection;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.CloudSolrServer;

public class Connection {
    private SolrServer server;
    private boolean inUse = false;
    private long lastUseTime = 0;
    private String defaultCollection;
    /**
     * setInUse(false) does not lower the count; only close does.
     */
    private AtomicInteger inUseCount = new AtomicInteger(0);

    public SolrServer getServer() {
        return server;
    }

    public void setServer(SolrServer server) {
        this.server = server;
    }

    public boolean isInUse() {
        return inUse;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
        if (inUse) {
            inUseCount.incrementAndGet();
        }
    }

    /**
     * With two holders, the first close leaves the count at 1 and the connection in use; the
     * second close reaches 0 and frees it.
     */
    public void close() {
        if (inUseCount.decrementAndGet() <= 0) {
            this.inUse = false;
        }
        lastUseTime = System.currentTimeMillis();
    }

    public long getLastUseTime() {
        return lastUseTime;
    }

    public void setLastUseTime(long lastUseTime) {
        this.lastUseTime = lastUseTime;
    }

    public String getDefaultCollection() {
        return defaultCollection;
    }

    public void setDefaultCollection(String defaultCollection) {
        this.defaultCollection = defaultCollection;
        if (server instanceof CloudSolrServer) {
            ((CloudSolrServer) server).setDefaultCollection(defaultCollection);
        }
    }

    public int getInUseCount() {
        return inUseCount.get();
    }
}
