/*
 * Keeps a bounded pool of CloudSolrServer connections to one collection, reached through
 * ZooKeeper. init opens initialPoolSize connections and starts a timer. After a 1 s delay and then
 * every maxIdleTime ms, the timer shuts down and drops stale idle connections. getConnection hands
 * out an idle connection first, then opens a new one while the pool is below maxPoolSize, then
 * shares existing ones in turn. Both paths take the write lock keyed by the collection name, and
 * callers give a connection back with Connection.close.
 */
package com.dallavan.mpi.solr.connection;

import com.dallavan.mpi.util.KeyEntityRWLockManager;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.CloudSolrServer;

public final class SolrConnectionPool {
    /**
     * zookeeper地址
     */
    private String zkServerUrl;
    /**
     * zookeeper连接超时时间
     */
    private int zkClientTimeOut = 30000;
    /**
     * Passed to setZkConnectTimeout for each new server, in milliseconds.
     */
    private int zkConnectionTime = 30000;
    /**
     * 初始大小
     */
    private int initialPoolSize = 10;
    /**
     * 最小值
     */
    private int minPoolSize = 5;
    /**
     * 最大值
     */
    private int maxPoolSize = 20;

    /**
     * 最大连接空闲时间
     */
    private int maxIdleTime = 30000;

    /**
     * 最大查询时长
     */
    private int queryTimeOut = -1;

    private boolean autoCommitOnClose = false;
    private KeyEntityRWLockManager lock = new KeyEntityRWLockManager();

    private String collection;

    private List<Connection> pool = new ArrayList<Connection>();

    /**
     * Round-robin cursor, used only when the pool is full.
     */
    private AtomicInteger lastIndex = new AtomicInteger(0);

    private Timer timer;

    public Connection getConnection() {
        // The idle search waits for the lock, so it never runs while the idle task removes
        // connections, and two callers never take the same idle connection.
        lock.writeLock(collection);
        try {
            Connection conn = getIdleConnection();
            if (conn != null) {
                conn.setInUse(true);
                return conn;
            }
        } finally {
            lock.writeUnlock(collection);
        }
        try {
            lock.writeLock(collection);
            // The new server is created and connected while the lock is held, so other callers
            // wait for it.
            if (pool.size() < maxPoolSize) {
                Connection conn = new Connection();
                conn.setServer(getCloudServer());
                conn.setInUse(true);
                pool.add(conn);
                return conn;
            }
            // pool is full: share existing connections round-robin
            int index = lastIndex.getAndIncrement();
            // Keeps the cursor bounded. With maxPoolSize 20, a caller drawing 20 uses pool slot 0,
            // and the cursor, now 21, is reset to 1.
            if (index >= maxPoolSize) {
                lastIndex.set(lastIndex.get() % maxPoolSize);
            }
            // The shared connection counts this caller too, so its close leaves it in use.
            Connection conn = pool.get(index % maxPoolSize);
            conn.setInUse(true);
            return conn;
        } catch (MalformedURLException e) {
            throw new SolrConnectionPoolException("Invalid solr server url.", e);
        } finally {
            lock.writeUnlock(collection);
        }
    }

    /**
     * Returns the first free connection in pool order, or null; callers hold the lock while it
     * runs.
     */
    private Connection getIdleConnection() {
        for (Connection c : pool) {
            if (!c.isInUse()) {
                return c;
            }
        }
        return null;
    }

    /**
     * Each pooled connection owns its own CloudSolrServer, connected eagerly with the ZooKeeper
     * timeouts and default collection. A bad URL surfaces as MalformedURLException.
     */
    private SolrServer getCloudServer() throws MalformedURLException {
        CloudSolrServer server = new CloudSolrServer(zkServerUrl);
        server.setZkClientTimeout(zkClientTimeOut);
        server.setZkConnectTimeout(zkConnectionTime);
        server.setDefaultCollection(collection);
        server.connect();
        return server;
    }

    /**
     * Connections are opened one by one, so a failure leaves those already made in the pool and
     * the timer unstarted.
     */
    public void init() throws Exception {

        for (int i = 0; i < initialPoolSize; i++) {
            Connection conn = new Connection();
            conn.setInUse(false);
            conn.setServer(getCloudServer());
            pool.add(conn);
        }
        timer = new Timer();
        timer.schedule(new IdleConnectionTestTask(), 1000, maxIdleTime);
    }

    private class IdleConnectionTestTask extends TimerTask {
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            // The write lock keeps getConnection from reading, handing out or adding to the pool
            // while the connections are checked, shut down and removed.
            lock.writeLock(collection);
            try {
                for (Iterator<Connection> it = pool.iterator(); it.hasNext(); ) {
                    Connection c = it.next();
                    // Pool size is rechecked after each removal, so the sweep never shrinks the
                    // pool below minPoolSize. With a minimum of 5, seven connections and four
                    // stale idle ones, only two are removed.
                    if (!c.isInUse() && (currentTime - c.getLastUseTime()) > maxIdleTime
                        && pool.size() > minPoolSize) {
                        c.getServer().shutdown();
                        it.remove();
                    }
                }
            } finally {
                lock.writeUnlock(collection);
            }
        }
    }

    public String getZkServerUrl() {
        return zkServerUrl;
    }

    public void setZkServerUrl(String zkServerUrl) {
        this.zkServerUrl = zkServerUrl;
    }

    public int getZkClientTimeOut() {
        return zkClientTimeOut;
    }

    public void setZkClientTimeOut(int zkClientTimeOut) {
        this.zkClientTimeOut = zkClientTimeOut;
    }

    public int getZkConnectionTime() {
        return zkConnectionTime;
    }

    public void setZkConnectionTime(int zkConnectionTime) {
        this.zkConnectionTime = zkConnectionTime;
    }

    public int getInitialPoolSize() {
        return initialPoolSize;
    }

    public void setInitialPoolSize(int initialPoolSize) {
        this.initialPoolSize = initialPoolSize;
    }

    public int getMinPoolSize() {
        return minPoolSize;
    }

    public void setMinPoolSize(int minPoolSize) {
        this.minPoolSize = minPoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public int getMaxIdleTime() {
        return maxIdleTime;
    }

    public void setMaxIdleTime(int maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
    }

    public boolean isAutoCommitOnClose() {
        return autoCommitOnClose;
    }

    public void setAutoCommitOnClose(boolean autoCommitOnClose) {
        this.autoCommitOnClose = autoCommitOnClose;
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    /**
     * Cancelling the timer stops further idle sweeps before the servers are shut down. Connections
     * still held by callers are shut down too.
     */
    public void destroy() {
        if (timer != null) {
            timer.cancel();
        }
        for (Connection c : pool) {
            c.getServer().shutdown();
        }
    }

    public int getQueryTimeOut() {
        return queryTimeOut;
    }

    public void setQueryTimeOut(int queryTimeOut) {
        this.queryTimeOut = queryTimeOut;
    }
}
