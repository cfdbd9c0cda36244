package com.dallavan.mpi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.rpc.client.RPCServiceClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.StreamUtils;

import com.caucho.hessian.client.HessianProxyFactory;
import com.dallavan.mpi.solr.embadded.SolrServerFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The whole program, as start.sh runs it, in this JVM: the webapp from src/main/webapp with
 * SolrCloud inside, on the test database of {@link TestDb}. Started once for all tests.
 */
public final class TestServer {

	public static final int PORT = Integer.getInteger("test.port", 18080);
	public static final String BASE = "http://127.0.0.1:" + PORT + "/BS-MPI3.0";

	private static Server server;

	private TestServer() {
	}

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		TestDb.sessionFactory();
		File solrHome = new File("target/test-solr-home-" + PORT);
		FileSystemUtils.deleteRecursively(solrHome);
		FileSystemUtils.copyRecursively(new File("src/main/solr-home"), solrHome);
		System.setProperty("mpi.port", String.valueOf(PORT));
		// kept when preset (a SecondNode of the same domain); this node is the parent of domain
		// "child", which a test may start as SecondNode on port + 2000
		System.setProperty("mpi.zkAddress", System.getProperty("mpi.zkAddress", "127.0.0.1:" + (PORT + 1000)));
		System.setProperty("mpi.hasChild", System.getProperty("mpi.hasChild", "true"));
		System.setProperty("mpi.rpcUrls", System.getProperty("mpi.rpcUrls", "child=hessian://127.0.0.1:" + (PORT + 2000) + "/BS-MPI3.0/rpc"));
		System.setProperty("mpi.db.url", TestDb.URL + TestDb.NAME);
		System.setProperty("mpi.db.user", "root");
		System.setProperty("mpi.db.password", "");
		System.setProperty("solr.solr.home", solrHome.getAbsolutePath());
		System.setProperty("zkRun", "");
		System.setProperty("bootstrap_conf", "true");
		System.setProperty("numShards", "1");
		System.setProperty("host", "127.0.0.1");
		System.setProperty("jetty.port", String.valueOf(PORT));
		System.setProperty("hostContext", "/BS-MPI3.0/solr");
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(PORT);
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/BS-MPI3.0");
		webapp.setParentLoaderPriority(true);
		webapp.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
				new EnvConfiguration(), new PlusConfiguration() });
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
		for (int i = 0; i < 120 && !SolrServerFactory.isReady(); i++) {
			Thread.sleep(500);
		}
	}

	/** A proxy of the RPC service "mpi.&lt;bean&gt;", called over HTTP as another node calls it. */
	public static <T> T rpc(String bean, Class<T> type) throws Exception {
		start();
		HessianProxyFactory f = new HessianProxyFactory();
		f.setOverloadEnabled(true);
		return type.cast(f.create(type, BASE + "/rpc/mpi." + bean));
	}

	/** The answer of the web service mpiService to one XML request. */
	public static String ws(String xml) throws Exception {
		start();
		RPCServiceClient client = new RPCServiceClient();
		try {
			client.getOptions().setTo(new EndpointReference(BASE + "/services/mpiService"));
			return (String) client.invokeBlocking(new QName("http://ws.server.mpi.dallavan.com", "execute"),
					new Object[] { xml }, new Class[] { String.class })[0];
		} finally {
			client.cleanupTransport();
		}
	}

	/** Submits a person (the inside of &lt;person&gt;) through the web service; its mpiId once the commit schedule has put it into core1. */
	public static String indexedPerson(String person) throws Exception {
		String answer = ws("<request action=\"submitMPI\" client=\"t1\" create=\"true\"><person>" + person + "</person></request>");
		Matcher m = Pattern.compile("<mpiId>(\\w+)</mpiId>").matcher(answer);
		if (!m.find()) {
			throw new IllegalStateException(answer);
		}
		HttpSolrServer core1 = new HttpSolrServer(BASE + "/solr/core1");
		for (int i = 0; i < 60 && core1.query(new SolrQuery("mpiId:" + m.group(1))).getResults().isEmpty(); i++) {
			Thread.sleep(500);
		}
		return m.group(1);
	}

	/** The status line's code and the body of one HTTP request; body null for a GET. */
	public static Object[] http(String method, String path, String contentType, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			OutputStream os = c.getOutputStream();
			os.write(body);
			os.close();
		}
		int code = c.getResponseCode();
		InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
		byte[] bytes = is == null ? new byte[0] : StreamUtils.copyToByteArray(is);
		return new Object[] { code, bytes };
	}

	public static String text(Object[] answer) {
		return new String((byte[]) answer[1], StandardCharsets.UTF_8);
	}

	/** A map of the given keys and values, e.g. map("mpiId", id, "cardNo", "1"). */
	public static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			m.put((String) keyValues[i], keyValues[i + 1]);
		}
		return m;
	}

	private static String session;

	/**
	 * The answer {code, msg, body, ...} of one JSON request to the admin services (*.jsonRequest),
	 * sent as the signed-on admin; ' stands for ", e.g. "{'serviceId':'mpi.mpiCardService','action':'query'}".
	 */
	@SuppressWarnings("unchecked")
	public static synchronized Map<String, Object> json(String request) throws Exception {
		start();
		if (session == null) {
			session = post("{'serviceId':'logon','uid':'admin','pwd':'admin'}", null).getHeaderField("Set-Cookie").split(";")[0];
		}
		return new ObjectMapper().readValue(post(request, session).getInputStream(), Map.class);
	}

	private static HttpURLConnection post(String request, String cookie) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/admin.jsonRequest").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		OutputStream os = c.getOutputStream();
		os.write(request.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		os.close();
		return c;
	}
}
