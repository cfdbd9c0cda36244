/* Stand-in for the absent framework ctd.*: this node's application domain (name, host, RPC URLs, ZooKeeper) over the Spring context, written from this project's callers. */
package ctd.spring;

import ctd.net.rpc.exception.RpcException;
import ctd.net.rpc.proxy.ProxyGenerator;
import ctd.net.rpc.registry.ServiceRegistry;
import ctd.util.NetUtils;
import ctd.util.store.ActiveStore;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationContextException;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Declared as a Spring bean with the properties name (this domain, e.g. "mpi"), host (default:
 * this machine's IP address; must not contain '-'), port (default 8080), contextPath (e.g.
 * "/mpi"), rpcUrls (domain to RPC URL, e.g. "hessian://10.0.0.5:8080/mpi/rpc") and zkAddress.
 * Setting the application context fills the static state read by AppContextHolder and the RPC
 * classes; properties left unset keep the values already there. With a zkAddress, this server
 * registers the node /ssdev/serverNodes/&lt;name&gt;/&lt;host&gt;-&lt;seq&gt; holding its RPC URL.
 */
public class AppDomainContext implements ApplicationContextAware, ApplicationListener<ContextRefreshedEvent>,
		DisposableBean {

	public static final String SERVER_NODES = "/ssdev/serverNodes/";
	private static final int ZK_SESSION_TIMEOUT = 30000;

	private static volatile ApplicationContext context;
	private static volatile boolean ready;
	private static volatile String appName;
	private static volatile String appHost;
	private static volatile int appPort = 8080;
	private static volatile String appContextPath = "";
	private static volatile Map<String, String> domainUrls = Collections.emptyMap();
	private static volatile ActiveStore store;
	private static final ServiceRegistry registry = new ServiceRegistry();

	private String name;
	private String host;
	private Integer port;
	private String contextPath;
	private Map<String, String> rpcUrls;
	private String zkAddress;
	private ActiveStore ownStore;

	public void setName(String name) {
		this.name = name;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public void setRpcUrls(Map<String, String> rpcUrls) {
		this.rpcUrls = rpcUrls;
	}

	public void setZkAddress(String zkAddress) {
		this.zkAddress = zkAddress;
	}

	@Override
	public void setApplicationContext(ApplicationContext ctx) {
		if (name != null) {
			appName = name;
		}
		if (host != null) {
			appHost = host;
		}
		if (port != null) {
			appPort = port;
		}
		if (contextPath != null) {
			appContextPath = contextPath;
		}
		if (rpcUrls != null) {
			domainUrls = new HashMap<String, String>(rpcUrls);
		}
		context = ctx;
		if (zkAddress != null && zkAddress.length() > 0 && ownStore == null) {
			try {
				ownStore = new ActiveStore(zkAddress, ZK_SESSION_TIMEOUT);
			} catch (IOException e) {
				throw new ApplicationContextException("cannot open zookeeper[" + zkAddress + "]", e);
			}
			ownStore.register(SERVER_NODES + appName, getHost() + "-", getRpcServerWorkUrl());
			store = ownStore;
		}
	}

	/** The context is fully started: scheduled jobs may work from now on. */
	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		if (event.getApplicationContext() == context) {
			ready = true;
		}
	}

	@Override
	public void destroy() {
		ready = false;
		if (ownStore != null) {
			if (store == ownStore) {
				store = null;
			}
			ownStore.close();
			ownStore = null;
		}
	}

	/**
	 * A bean by name. "&lt;domain&gt;.&lt;bean&gt;" of another domain gives a proxy of the remote
	 * service; anything else is the local Spring bean.
	 */
	public static Object getBean(String beanName) {
		ApplicationContext ctx = getApplicationContext();
		if (ctx == null) {
			throw new IllegalStateException("application context is not ready");
		}
		int i = beanName.lastIndexOf('.');
		if (i < 0 || beanName.substring(0, i).equals(appName)) {
			return ctx.getBean(beanName);
		}
		try {
			return ProxyGenerator.createProxyBean(beanName, registry.find(beanName).getServiceInterface());
		} catch (RpcException e) {
			throw e;
		} catch (Exception e) {
			throw new RpcException(500, "cannot create proxy of service[" + beanName + "]", e);
		}
	}

	public static ApplicationContext getApplicationContext() {
		return context;
	}

	public static boolean isReady() {
		return ready;
	}

	/** This domain's name. */
	public static String getName() {
		return appName;
	}

	/** This node's host, as used in its RPC URL and ZooKeeper node name. */
	public static String getHost() {
		return appHost != null ? appHost : NetUtils.getLocalHost();
	}

	/** This node's RPC URL, "hessian://&lt;host&gt;:&lt;port&gt;&lt;contextPath&gt;/rpc". */
	public static String getRpcServerWorkUrl() {
		return "hessian://" + getHost() + ":" + appPort + appContextPath + "/rpc";
	}

	/** The configured RPC URL of each domain. */
	public static Map<String, String> getRpcUrls() {
		return domainUrls;
	}

	/** The service registry, or null before the application context is set. */
	public static ServiceRegistry getRegistry() {
		return context == null ? null : registry;
	}

	/** The ZooKeeper store, or null when no zkAddress is configured. */
	public static ActiveStore getActiveStore() {
		return store;
	}
}
