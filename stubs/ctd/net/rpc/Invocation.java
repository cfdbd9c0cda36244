/* Stand-in for the absent framework ctd.*: one remote call (service, method, arguments, headers), written from this project's callers. */
package ctd.net.rpc;

import java.util.HashMap;
import java.util.Map;

/**
 * methodDesc names one overload (see MethodConfig.getDesc()). Headers travel with the call and
 * are put into the thread context of the remote call.
 */
public class Invocation {

	private String beanName;
	private String methodDesc;
	private Object[] parameters;
	private Map<String, Object> headers = new HashMap<String, Object>();

	public String getBeanName() {
		return beanName;
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	public String getMethodDesc() {
		return methodDesc;
	}

	public void setMethodDesc(String methodDesc) {
		this.methodDesc = methodDesc;
	}

	public Object[] getParameters() {
		return parameters;
	}

	public void setParameters(Object[] parameters) {
		this.parameters = parameters;
	}

	public Map<String, Object> getHeaders() {
		return headers;
	}

	/** Replaces all headers; null leaves none. */
	public void setAllHeaders(Map<String, Object> headers) {
		this.headers = headers == null ? new HashMap<String, Object>() : new HashMap<String, Object>(headers);
	}

	public void setHeader(String name, Object value) {
		headers.put(name, value);
	}
}
