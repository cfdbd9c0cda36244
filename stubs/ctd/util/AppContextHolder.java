/* Stand-in for the absent framework ctd.*: static access to the Spring context and this node's domain, written from this project's callers. */
package ctd.util;

import ctd.spring.AppDomainContext;
import ctd.util.store.ActiveStore;

import org.springframework.context.ApplicationContext;

/** Reads the state that AppDomainContext sets when it gets the application context. */
public class AppContextHolder {

	/** The local Spring bean of that name. */
	public static Object getBean(String name) {
		return context().getBean(name);
	}

	public static <T> T getBean(String name, Class<T> type) {
		return context().getBean(name, type);
	}

	/** False until the application context has been fully started. */
	public static boolean isReady() {
		return AppDomainContext.isReady();
	}

	public static String getName() {
		return AppDomainContext.getName();
	}

	public static String getHost() {
		return AppDomainContext.getHost();
	}

	public static boolean isZkOpen() {
		return AppDomainContext.getActiveStore() != null;
	}

	public static ActiveStore getActiveStore() {
		return AppDomainContext.getActiveStore();
	}

	private static ApplicationContext context() {
		ApplicationContext ctx = AppDomainContext.getApplicationContext();
		if (ctx == null) {
			throw new IllegalStateException("application context is not ready");
		}
		return ctx;
	}
}
