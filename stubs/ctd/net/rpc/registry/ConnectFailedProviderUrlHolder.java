/* Stand-in for the absent framework ctd.*: a provider that could not be reached, queued for re-check, written from this project's callers. */
package ctd.net.rpc.registry;

import ctd.net.rpc.config.ProviderUrlConfig;

public class ConnectFailedProviderUrlHolder {

	private final String beanName;
	private final ProviderUrlConfig providerUrl;

	public ConnectFailedProviderUrlHolder(String beanName, ProviderUrlConfig providerUrl) {
		this.beanName = beanName;
		this.providerUrl = providerUrl;
	}

	public String getBeanName() {
		return beanName;
	}

	public ProviderUrlConfig getProviderUrl() {
		return providerUrl;
	}
}
