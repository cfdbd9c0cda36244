/* Stand-in for the absent framework ctd.*: a service ("<domain>.<bean>") with its interface and providers, written from this project's callers. */
package ctd.net.rpc.config;

import ctd.net.rpc.Client;
import ctd.net.rpc.exception.RpcException;
import ctd.spring.AppDomainContext;
import ctd.util.annotation.RpcService;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;

public class ServiceConfig {

	private final String beanName;
	private volatile List<ProviderUrlConfig> providerUrls = Collections.emptyList();
	private Class<?> serviceInterface;

	public ServiceConfig(String beanName) {
		this.beanName = beanName;
	}

	public String getBeanName() {
		return beanName;
	}

	public List<ProviderUrlConfig> getProviderUrls() {
		return providerUrls;
	}

	public void setProviderUrls(List<ProviderUrlConfig> providerUrls) {
		this.providerUrls = providerUrls;
	}

	public int getProvidersCount() {
		return providerUrls.size();
	}

	/**
	 * The interface the service is called through. It is taken from the local bean of the same
	 * name in this domain (e.g. this domain's "mpiWriter" for "other.mpiWriter"), else asked from
	 * a provider.
	 */
	public synchronized Class<?> getServiceInterface() {
		if (serviceInterface == null) {
			int i = beanName.lastIndexOf('.');
			String local = i < 0 ? beanName : AppDomainContext.getName() + beanName.substring(i);
			ApplicationContext ctx = AppDomainContext.getApplicationContext();
			if (ctx != null && ctx.containsBean(local)) {
				serviceInterface = rpcInterface(AopUtils.getTargetClass(ctx.getBean(local)));
			} else {
				String name = null;
				try {
					name = (String) Client.invoke(beanName, "_hessian_getAttribute", new Object[] { "java.api.class" });
					serviceInterface = ClassUtils.forName(name, ClassUtils.getDefaultClassLoader());
				} catch (RpcException e) {
					throw e;
				} catch (Exception e) {
					throw new RpcException(404, "service[" + beanName + "] interface[" + name + "] not found.", e);
				}
			}
		}
		return serviceInterface;
	}

	/** The overload of the service interface that accepts these arguments, or null. */
	public MethodConfig getCompatibleMethod(String methodName, Object[] args) {
		int n = args == null ? 0 : args.length;
		for (Method m : getServiceInterface().getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (!m.getName().equals(methodName) || types.length != n) {
				continue;
			}
			boolean ok = true;
			for (int i = 0; ok && i < n; i++) {
				ok = ClassUtils.isAssignableValue(types[i], args[i]);
			}
			if (ok) {
				return new MethodConfig(m);
			}
		}
		return null;
	}

	/** Whether m, as implemented by target, carries @RpcService there or on an interface. */
	public static boolean isRpcService(Method m, Class<?> target) {
		return AnnotationUtils.findAnnotation(ClassUtils.getMostSpecificMethod(m, target), RpcService.class) != null;
	}

	/** The first interface of cls that has an @RpcService method; cls itself when none has. */
	public static Class<?> rpcInterface(Class<?> cls) {
		for (Class<?> iface : ClassUtils.getAllInterfacesForClass(cls)) {
			for (Method m : iface.getMethods()) {
				if (isRpcService(m, cls)) {
					return iface;
				}
			}
		}
		return cls;
	}
}
