package com.dallavan.mpi.core;

import ctd.net.rpc.proxy.ProxyGenerator;

/**
 * Proxies for services of another domain, over the framework's RPC.
 */
public class MPIProxy {

	/**
	 * A proxy of type for the service serviceName of domain. A service name without the
	 * "&lt;domain&gt;." prefix, such as "mpiWriter", gets it.
	 */
	public static <T> T createProxyBean(String domain, String serviceName, Class<T> type) throws Exception {
		String name = serviceName.startsWith(domain + ".") ? serviceName : domain + "." + serviceName;
		return type.cast(ProxyGenerator.createProxyBean(name, type));
	}
}
