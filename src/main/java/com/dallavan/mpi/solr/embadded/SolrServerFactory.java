/*
 * Sets up Solr at startup from a ZooKeeper address held in the application context. It reads each
 * index core's schema.xml from ZooKeeper into MPIIndexSchema, then points every SolrSessionFactory
 * connection pool at the same address and initialises it. isReady turns true only after all of
 * this succeeds; any failure is logged and init returns early, leaving it false.
 */
package com.dallavan.mpi.solr.embadded;

import com.dallavan.mpi.Constants;
import com.dallavan.mpi.solr.MPIIndexSchema;
import com.dallavan.mpi.solr.connection.SolrConnectionPool;
import com.dallavan.mpi.solr.session.SolrSessionFactory;

import ctd.util.AppContextHolder;
import ctd.util.context.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZkNodeProps;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import wl.zs.utils.StringUtils;

public class SolrServerFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(SolrServerFactory.class);
	private static String zkServerAddress;
	/**
	 * Set only as init's last step, so it stays false after any failed step.
	 */
	private static boolean isReady = false;
	
	final static int zkClientTimeout = 20000;
    final static int zkConnectTimeout = 1000;
	
	public static void init() {
		LOGGER.info("Solr server init...");
		Context ctx = AppContextHolder.getBean("staticContext",Context.class);
		// This local shadows the static field; setZkHost below stores the value there.
		String zkServerAddress = ctx.value("server.solrZkAddress");
		if (StringUtils.isEmpty(zkServerAddress)) {
			LOGGER.error("Solr server init failed : rpc config missing.",new SolrException("rpc config missing."));
			return;
		}
		setZkHost(zkServerAddress);
		SolrZkClient zkClient = null;
		try {
			// The client is used only to read schemas and is closed on both the success and the
			// failure path.
			zkClient = new SolrZkClient(zkServerAddress, zkClientTimeout);
			for(String coreName : Constants.INDEX_CORES){
				MPIIndexSchema.AddSchema(coreName, loadIndexSchema(zkClient,coreName));
			}
			zkClient.close();
		} catch (Exception e) {
			LOGGER.error("Solr server init failed : solr schema innit failed.",e);
			if (zkClient != null) {
				zkClient.close();
			}
			return;
		}
		// Pools are initialised in map order, and the first failure stops the rest.
		for (SolrConnectionPool pool : SolrSessionFactory.instance().getSolrConnectionPools().values()) {
			pool.setZkServerUrl(zkServerAddress);
			try {
				pool.init();
			} catch (Exception e) {
				LOGGER.error("Solr server init failed : solr connect innit failed.", e);
				return;
			}
		}
		//初始化Ok
		setReady(true);
	}
	
	/**
	 * Finds the core's config set name in the configName property of its /collections node, then
	 * returns that config set's schema.xml bytes as a stream.
	 */
	private static InputStream loadIndexSchema(SolrZkClient zkClient,String collection)
			throws KeeperException, InterruptedException{
		String configName = null;
		String path = "/collections/" + collection;
		byte[] data = zkClient.getData(path, null, null, true);
		if (data != null) {
			ZkNodeProps props = ZkNodeProps.load(data);
			configName = props.getStr("configName");
		}
		String configPath = "/configs/" + configName +  "/" + "schema.xml";
		byte[] configBytes = zkClient.getData(configPath, null, null, true);
		return new ByteArrayInputStream(configBytes);
	}
    public static String getZkHost() {
        return zkServerAddress;
    }
    
    public static void setZkHost(String zkHost) {
    	zkServerAddress=zkHost;
    }

	/**
	 * @return the isReady
	 */
	public static boolean isReady() {
		return isReady;
	}

	/**
	 * @param isReady the isReady to set
	 */
	public static void setReady(boolean isReady) {
		SolrServerFactory.isReady = isReady;
	}
}
