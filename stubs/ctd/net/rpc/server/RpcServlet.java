/* Stand-in for the absent framework ctd.*: the RPC server, serving this domain's beans as Hessian services, written from this project's callers. */
package ctd.net.rpc.server;

import ctd.net.rpc.Invoker;
import ctd.net.rpc.config.ServiceConfig;
import ctd.spring.AppDomainContext;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;

import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianSkeleton;

/**
 * Map it to "/rpc/*": POST &lt;contextPath&gt;/rpc/&lt;domain&gt;.&lt;bean&gt; calls the Spring
 * bean of that name when the domain is this node's. Only @RpcService methods can be called. Each
 * call runs with a fresh thread context holding the caller's headers ($fromDomain,
 * $ClientIpAddress, defaulting to the remote address).
 */
public class RpcServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final SerializerFactory serializerFactory = Invoker.createSerializerFactory();
	private final Map<String, HessianSkeleton> skeletons = new ConcurrentHashMap<String, HessianSkeleton>();

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String beanName = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
		HessianSkeleton skeleton = skeleton(beanName);
		if (skeleton == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "service[" + beanName + "] not found");
			return;
		}
		Context ctx = new Context();
		ctx.putAll(Invoker.decodeHeaders(req.getHeader(Invoker.HEADERS)));
		if (ctx.get("$ClientIpAddress") == null) {
			ctx.put("$ClientIpAddress", req.getRemoteAddr());
		}
		ContextUtils.setContext(ctx);
		try {
			resp.setContentType("x-application/hessian");
			skeleton.invoke(req.getInputStream(), resp.getOutputStream(), serializerFactory);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		} finally {
			ContextUtils.clear();
		}
	}

	private HessianSkeleton skeleton(String beanName) {
		HessianSkeleton skeleton = skeletons.get(beanName);
		if (skeleton == null) {
			ApplicationContext ctx = AppDomainContext.getApplicationContext();
			int i = beanName.lastIndexOf('.');
			if (ctx == null || i < 0 || !beanName.substring(0, i).equals(AppDomainContext.getName())
					|| !ctx.containsBean(beanName)) {
				return null;
			}
			Object bean = ctx.getBean(beanName);
			final Class<?> target = AopUtils.getTargetClass(bean);
			skeleton = new HessianSkeleton(bean, ServiceConfig.rpcInterface(target)) {
				@Override
				protected Method getMethod(String name) {
					Method m = super.getMethod(name);
					return m != null && ServiceConfig.isRpcService(m, target) ? m : null;
				}
			};
			skeletons.put(beanName, skeleton);
		}
		return skeleton;
	}
}
