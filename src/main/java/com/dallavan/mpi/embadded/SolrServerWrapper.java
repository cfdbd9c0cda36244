/*
 * Starts one embedded Solr core container and keeps it in static fields, so every instance and
 * static accessor shares the same container, home path and ready flag. initContainer must run
 * first: it adds the product home to the system class path, resolves the Solr home, loads solr.xml
 * and marks the wrapper ready. After that, callers add cores, get embedded servers or cores by
 * name, and persist the configuration. Spring's destroy callback shuts the container down.
 */
package com.dallavan.mpi.embadded;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.CoreDescriptor;
import org.apache.solr.core.SolrCore;
import org.apache.solr.core.SolrResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.xml.sax.SAXException;

public class SolrServerWrapper implements DisposableBean{	
	private static final Logger logger = LoggerFactory.getLogger(SolrServerWrapper.class);
	private static CoreContainer container;
	private static String searchServerHome;
	private static boolean ready = false;
	
	private SolrServerWrapper(){}
	
	public static CoreContainer initContainer(String productHome) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException, ParserConfigurationException, IOException, SAXException {
		// Calls the protected addURL by reflection so resources under productHome are visible to
		// the system class loader before the Solr home is located.
		URLClassLoader classloader = (URLClassLoader) ClassLoader.getSystemClassLoader();  
        Method addURLMethod = URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class});  
        addURLMethod.setAccessible(true);
        URL url = new URL("file:///" + productHome);
    	addURLMethod.invoke(classloader, new Object[] { url }); 	
    	String solrHome = SolrResourceLoader.locateSolrHome();
    	// A relative home is appended to productHome after dropping one leading slash or
    	// backslash, so productHome must end with a separator; for example "/opt/app/" plus "solr"
    	// gives "/opt/app/solr".
    	if (!new File(solrHome).isAbsolute()) {
    		String s = !solrHome.startsWith("/") && !solrHome.startsWith("\\") ? solrHome : solrHome.substring(1);
    		solrHome = productHome + s;
    	}
		File solrXml = new File(solrHome, "solr.xml");
		container = new CoreContainer(new SolrResourceLoader(solrHome));
		container.load(solrHome, solrXml);
		// The container starts non-persistent, so shutdown skips persisting unless this flag is
		// changed later.
		container.setPersistent(false);
		logger.info("Solr module initialization complete！");
		setSearchServerHome(solrHome);
		// Set only after loading succeeds; any exception above leaves ready unchanged.
		ready = true;
		return container;
	}
	
	public void shutdown() throws SolrException {
		
		if (container == null) {
			throw new SolrException("Cannot close solr module!!!");
		}
		if (container.isPersistent()) {
			container.persist();
		}
		container.shutdown();
		ready = false;
		logger.info("Solr module closed!");
	}
	
	public synchronized void persist() throws SolrException {
		if (container == null) {
			throw new SolrException("Cannot persist solr module.");
		}
		container.persist();
		logger.info("Solr module persist compelete.");
	}
	
	public synchronized void addCore(String solrName,String instanceDir,boolean isPersist) 
		throws ParserConfigurationException, IOException, SAXException {
		CoreDescriptor descriptor = new CoreDescriptor(container, solrName, instanceDir);
		SolrCore core = container.create(descriptor);
		container.register(solrName, core, false);
		if (isPersist) {
			container.persist();
		}
	}
	
	public static SolrServer getSolrServer(String solrName) {
		// Requires initContainer to have run; an unknown core name yields null.
		if(container.getCoreNames().contains(solrName)){
			return new EmbeddedSolrServer(container, solrName);
		}
		return null;
	}
	
	public static SolrCore getSolrCore(String coreName) {
		if (container.getCoreNames().contains(coreName)) {
			// Solr's getCore counts a reference, which the caller should release by closing the
			// core.
			return container.getCore(coreName);
		}
		return null;
	}

	public static boolean isReady() {
		return ready;
	}

	@Override
	public void destroy() throws Exception {//容器销毁时关闭核心
		shutdown();
	}

	public static CoreContainer getContainer() {
		return container;
	}

	public String getSearchServerHome() {
		return searchServerHome;
	}

	public static void setSearchServerHome(String searchServerHome) {
		SolrServerWrapper.searchServerHome = searchServerHome;
	}
	
}
