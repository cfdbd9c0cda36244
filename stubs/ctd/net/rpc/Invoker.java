/* Stand-in for the absent framework ctd.*: sends one Invocation to one provider as a Hessian call over HTTP, written from this project's callers. */
package ctd.net.rpc;

import ctd.net.rpc.config.ProviderUrlConfig;
import ctd.net.rpc.exception.RpcException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.SerializerFactory;

/**
 * POSTs the call to "&lt;provider url with http: for hessian:&gt;/&lt;beanName&gt;". The
 * headers go in one HTTP header as a form-encoded string. An exception thrown by the remote
 * method is rethrown as itself; failures of the call are RpcExceptions, with isConnectFailed()
 * when the provider could not be reached.
 */
public class Invoker {

	public static final String HEADERS = "X-Rpc-Headers";
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 300000;
	private static final SerializerFactory serializerFactory = createSerializerFactory();

	private final ProviderUrlConfig provider;

	public Invoker(ProviderUrlConfig provider) {
		this.provider = provider;
	}

	public Object call(Invocation inv) throws Exception {
		String url = provider.getUrl().replaceFirst("^hessian:", "http:") + "/" + inv.getBeanName();
		HttpURLConnection conn;
		OutputStream os;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "x-application/hessian");
			conn.setRequestProperty(HEADERS, encodeHeaders(inv.getHeaders()));
			os = conn.getOutputStream();
		} catch (IOException e) {
			throw new RpcException(503, "connect to [" + url + "] failed: " + e, e, true);
		}
		Map<?, ?> fault;
		try {
			Hessian2Output out = new Hessian2Output(os);
			out.setSerializerFactory(serializerFactory);
			out.call(inv.getMethodDesc(), inv.getParameters());
			out.flush();
			os.close();
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				throw new RpcException(status, "[" + url + "] answered " + status + " " + conn.getResponseMessage());
			}
			InputStream is = conn.getInputStream();
			try {
				Hessian2Input in = new Hessian2Input(is);
				in.setSerializerFactory(serializerFactory);
				int tag = in.read();
				if (tag == 'H') {
					in.read();
					in.read();
					tag = in.read();
				}
				if (tag == 'R') {
					return in.readObject();
				}
				if (tag != 'F') {
					throw new RpcException(500, "[" + url + "] gave no hessian reply");
				}
				fault = (Map<?, ?>) in.readObject();
			} finally {
				is.close();
			}
		} catch (IOException e) {
			throw new RpcException(500, "call [" + url + "] failed: " + e, e);
		}
		Object detail = fault.get("detail");
		if (detail instanceof RpcException && ((RpcException) detail).isConnectFailed()) {
			// the remote side could not reach a further provider; this one was reached
			throw new RpcException(((RpcException) detail).getCode(), ((RpcException) detail).getMessage(), (RpcException) detail);
		}
		if (detail instanceof Exception) {
			throw (Exception) detail;
		}
		throw new RpcException(500, "[" + url + "] " + fault.get("code") + ": " + fault.get("message"));
	}

	/** Hessian serialisation used by both ends; it accepts classes that are not Serializable. */
	public static SerializerFactory createSerializerFactory() {
		SerializerFactory f = new SerializerFactory();
		f.setAllowNonSerializable(true);
		return f;
	}

	static String encodeHeaders(Map<String, Object> headers) throws UnsupportedEncodingException {
		StringBuilder s = new StringBuilder();
		for (Map.Entry<String, Object> e : headers.entrySet()) {
			if (e.getValue() != null) {
				s.append(s.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			}
		}
		return s.toString();
	}

	/** Reads the headers sent by {@link #call}, e.g. from an incoming request's X-Rpc-Headers. */
	public static Map<String, String> decodeHeaders(String value) throws UnsupportedEncodingException {
		Map<String, String> headers = new HashMap<String, String>();
		if (value != null && value.length() > 0) {
			for (String pair : value.split("&")) {
				int i = pair.indexOf('=');
				headers.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return headers;
	}
}
