/* Stand-in for the absent framework ctd.*: client-side proxies of remote services, written from this project's callers. */
package ctd.net.rpc.proxy;

import ctd.net.rpc.Client;
import ctd.net.rpc.config.MethodConfig;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ProxyGenerator {

	/**
	 * A proxy of iface whose calls go to service "&lt;domain&gt;.&lt;bean&gt;" through
	 * {@link Client#invoke}. Providers are looked up on every call.
	 */
	public static Object createProxyBean(final String service, Class<?> iface) throws Exception {
		return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getDeclaringClass() == Object.class) {
					if ("equals".equals(method.getName())) {
						return proxy == args[0];
					}
					if ("hashCode".equals(method.getName())) {
						return System.identityHashCode(proxy);
					}
					return "rpc proxy of " + service;
				}
				return Client.invoke(service, MethodConfig.desc(method), args);
			}
		});
	}
}
