/* Stand-in for the absent framework ctd.*: hands out the Invoker of a provider, written from this project's callers. */
package ctd.net.rpc.invoker;

import ctd.net.rpc.Invoker;
import ctd.net.rpc.config.ProviderUrlConfig;

public class InvokerFactory {

	/**
	 * An Invoker for the provider; null for a null provider or one whose last connect failed
	 * (offline until ServiceRegistry's re-check reaches it again).
	 */
	public static Invoker getInvoker(ProviderUrlConfig provider) {
		if (provider == null || provider.isLastConnectFailed()) {
			return null;
		}
		return new Invoker(provider);
	}
}
