/* Stand-in for the absent framework ctd.*: where the services of each domain are provided, written from this project's callers. */
package ctd.net.rpc.registry;

import ctd.net.rpc.config.ProviderUrlConfig;
import ctd.net.rpc.config.ServiceConfig;
import ctd.spring.AppDomainContext;
import ctd.util.store.ActiveStore;
import ctd.util.store.StoreException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The providers of "&lt;domain&gt;.&lt;bean&gt;" are the domain's configured RPC URL
 * (AppDomainContext rpcUrls) followed, for this node's own domain, by the live server nodes
 * registered in ZooKeeper under /ssdev/serverNodes/&lt;domain&gt; (named "&lt;host&gt;-&lt;seq&gt;",
 * data = the node's RPC URL). They are read again on every find().
 */
public class ServiceRegistry {

	private static final Logger logger = LoggerFactory.getLogger(ServiceRegistry.class);
	private static final long CHECK_PERIOD = 5000;
	private static final Set<ProviderUrlConfig> failed = Collections.newSetFromMap(new ConcurrentHashMap<ProviderUrlConfig, Boolean>());
	private static Timer checker;

	private final Map<String, ServiceConfig> services = new ConcurrentHashMap<String, ServiceConfig>();
	private final Map<String, ProviderUrlConfig> providers = new ConcurrentHashMap<String, ProviderUrlConfig>();

	public ServiceConfig find(String beanName) {
		ServiceConfig sc = services.get(beanName);
		if (sc == null) {
			sc = new ServiceConfig(beanName);
			services.put(beanName, sc);
		}
		int i = beanName.lastIndexOf('.');
		sc.setProviderUrls(providerUrls(i < 0 ? "" : beanName.substring(0, i)));
		return sc;
	}

	/**
	 * Queues a provider that could not be reached; it counts as offline until a periodic check
	 * can open a connection to it again.
	 */
	public static synchronized void checkConnectFailedProvider(ConnectFailedProviderUrlHolder holder) {
		failed.add(holder.getProviderUrl());
		if (checker == null) {
			checker = new Timer("rpc-provider-check", true);
			checker.schedule(new TimerTask() {
				@Override
				public void run() {
					for (ProviderUrlConfig p : failed) {
						if (reachable(p)) {
							p.setLastConnectFailed(false);
							failed.remove(p);
						}
					}
				}
			}, CHECK_PERIOD, CHECK_PERIOD);
		}
	}

	private List<ProviderUrlConfig> providerUrls(String domain) {
		List<ProviderUrlConfig> list = new ArrayList<ProviderUrlConfig>();
		String url = AppDomainContext.getRpcUrls().get(domain);
		if (url != null) {
			list.add(provider(URI.create(url).getHost(), url));
		}
		ActiveStore store = AppDomainContext.getActiveStore();
		if (store != null && domain.equals(AppDomainContext.getName())) {
			String path = AppDomainContext.SERVER_NODES + domain;
			try {
				for (String node : store.getChildren(path, null)) {
					String nodeUrl = nodeUrl(store, path + "/" + node);
					if (node.indexOf('-') > 0 && nodeUrl != null && nodeUrl.length() > 0) {
						list.add(provider(node.substring(0, node.lastIndexOf('-')), nodeUrl));
					}
				}
			} catch (StoreException e) {
				logger.warn("cannot read server nodes of domain[" + domain + "]", e);
			}
		}
		return list;
	}

	/** The node's data, or null when it is gone meanwhile. */
	private static String nodeUrl(ActiveStore store, String path) {
		try {
			return store.getData(path);
		} catch (StoreException e) {
			return null;
		}
	}

	/** One ProviderUrlConfig per host and URL, so that its connect state is kept. */
	private ProviderUrlConfig provider(String host, String url) {
		String key = host + " " + url;
		ProviderUrlConfig p = providers.get(key);
		if (p == null) {
			p = new ProviderUrlConfig(host, url);
			providers.put(key, p);
		}
		return p;
	}

	private static boolean reachable(ProviderUrlConfig p) {
		URI u = URI.create(p.getUrl());
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(u.getHost(), u.getPort() < 0 ? 80 : u.getPort()), 2000);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
