package com.dallavan.mpi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.rpc.client.RPCServiceClient;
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
		File solrHome = new File("target/test-solr-home");
		FileSystemUtils.deleteRecursively(solrHome);
		FileSystemUtils.copyRecursively(new File("src/main/solr-home"), solrHome);
		System.setProperty("mpi.port", String.valueOf(PORT));
		System.setProperty("mpi.zkAddress", "127.0.0.1:" + (PORT + 1000));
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
}
