/* Stand-in for the absent framework ctd.*: one callable overload of a service, written from this project's callers. */
package ctd.net.rpc.config;

import java.lang.reflect.Method;

import com.caucho.services.server.AbstractSkeleton;

public class MethodConfig {

	private final Method method;

	public MethodConfig(Method method) {
		this.method = method;
	}

	public Method getMethod() {
		return method;
	}

	/** The overload's Hessian name, e.g. "insertSequence_map", which the server resolves. */
	public String getDesc() {
		return desc(method);
	}

	public static String desc(Method method) {
		return AbstractSkeleton.mangleName(method, false);
	}
}
