/* Stand-in for the absent framework ctd.*: calls a service method by name through the registry's providers, written from this project's callers. */
package ctd.net.rpc;

import ctd.net.rpc.config.MethodConfig;
import ctd.net.rpc.config.ProviderUrlConfig;
import ctd.net.rpc.config.ServiceConfig;
import ctd.net.rpc.exception.RpcException;
import ctd.net.rpc.invoker.InvokerFactory;
import ctd.net.rpc.registry.ConnectFailedProviderUrlHolder;
import ctd.net.rpc.registry.ServiceRegistry;
import ctd.spring.AppDomainContext;
import ctd.util.NetUtils;

public class Client {

	/** Calls the overload of method that accepts args on service "&lt;domain&gt;.&lt;bean&gt;". */
	public static Object rpcInvoke(String service, String method, Object[] args) throws Exception {
		MethodConfig mc = registry().find(service).getCompatibleMethod(method, args);
		if (mc == null) {
			throw new RpcException(405, "service[" + service + "] method[" + method + "] paramters is not compatiabled");
		}
		return invoke(service, mc.getDesc(), args);
	}

	/**
	 * Calls the overload named desc, trying the providers in turn. A provider that cannot be
	 * reached is marked, queued for re-check and skipped; any other failure is thrown at once.
	 * The caller's domain and address go along as the headers $fromDomain and $ClientIpAddress.
	 */
	public static Object invoke(String service, String desc, Object[] args) throws Exception {
		ServiceConfig sc = registry().find(service);
		Invocation inv = new Invocation();
		inv.setBeanName(service);
		inv.setMethodDesc(desc);
		inv.setParameters(args);
		inv.setHeader("$ClientIpAddress", NetUtils.getLocalHost());
		inv.setHeader("$fromDomain", AppDomainContext.getName());
		RpcException failed = null;
		for (ProviderUrlConfig p : sc.getProviderUrls()) {
			Invoker invoker = InvokerFactory.getInvoker(p);
			if (invoker == null) {
				continue;
			}
			try {
				Object v = invoker.call(inv);
				p.setLastConnectFailed(false);
				return v;
			} catch (RpcException e) {
				if (!e.isConnectFailed()) {
					throw e;
				}
				p.setLastConnectFailed(true);
				ServiceRegistry.checkConnectFailedProvider(new ConnectFailedProviderUrlHolder(service, p));
				failed = e;
			}
		}
		if (failed != null) {
			throw failed;
		}
		throw new RpcException(400, "service[" + service + "] all provider server offline.retry again later.");
	}

	private static ServiceRegistry registry() {
		ServiceRegistry registry = AppDomainContext.getRegistry();
		if (registry == null) {
			throw new RpcException(407, "registry not ready or disable.");
		}
		return registry;
	}
}
