/* Stand-in for the absent framework ctd.*: one server that provides a domain's services, written from this project's callers. */
package ctd.net.rpc.config;

/**
 * url is the server's RPC URL, e.g. "hessian://10.0.0.5:8080/mpi/rpc"; host is the server's host
 * as it names its ZooKeeper node.
 */
public class ProviderUrlConfig {

	private final String host;
	private final String url;
	private volatile boolean lastConnectFailed;

	public ProviderUrlConfig(String host, String url) {
		this.host = host;
		this.url = url;
	}

	public String getHost() {
		return host;
	}

	public String getUrl() {
		return url;
	}

	public boolean isLastConnectFailed() {
		return lastConnectFailed;
	}

	public void setLastConnectFailed(boolean lastConnectFailed) {
		this.lastConnectFailed = lastConnectFailed;
	}

	@Override
	public String toString() {
		return host + "[" + url + "]";
	}
}
