package com.dallavan.mpi;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;

import com.caucho.hessian.client.HessianProxyFactory;

/**
 * A second node of the program beside TestServer's, in a child JVM (two nodes cannot share one JVM:
 * static state): TestServer on port test.port + 2000 with the database test.db + "_2" and the
 * system properties given. Its output goes to target/second-node.log.
 */
public final class SecondNode {

	public static final int PORT = TestServer.PORT + 2000;
	public static final String BASE = "http://127.0.0.1:" + PORT + "/BS-MPI3.0";
	private static final File READY = new File("target/second-node.ready");

	private static Process process;

	private SecondNode() {
	}

	/** Starts the node with these "name=value" system properties; returns once it is up. */
	public static synchronized void start(String... properties) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "-Dtest.port=" + PORT,
				"-Dtest.db=" + TestDb.NAME + "_2"));
		for (String p : properties) {
			cmd.add("-D" + p);
		}
		cmd.add(SecondNode.class.getName());
		READY.delete();
		process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("target/second-node.log"))
				.start();
		while (!READY.exists()) {
			if (!process.isAlive()) {
				throw new IllegalStateException("the second node ended: target/second-node.log");
			}
			Thread.sleep(500);
		}
	}

	public static synchronized void stop() throws Exception {
		if (process != null) {
			process.destroy();
			process.waitFor();
			process = null;
		}
	}

	/** Closes (true) or opens again (false) the node's HTTP port: calls to it then fail to connect. */
	public static void offline(boolean off) throws Exception {
		OutputStream commands = process.getOutputStream();
		commands.write((off ? "stop\n" : "start\n").getBytes());
		commands.flush();
		for (boolean open = off; open == off; Thread.sleep(200)) {
			try (Socket s = new Socket("127.0.0.1", PORT)) {
				open = true;
			} catch (IOException e) {
				open = false;
			}
		}
	}

	/** A proxy of the node's RPC service "&lt;domain&gt;.&lt;bean&gt;". */
	public static <T> T rpc(String service, Class<T> type) throws Exception {
		HessianProxyFactory f = new HessianProxyFactory();
		f.setOverloadEnabled(true);
		return type.cast(f.create(type, BASE + "/rpc/" + service));
	}

	/** The child JVM: the node, then "stop"/"start" of its HTTP connector from stdin until it closes. */
	public static void main(String[] args) throws Exception {
		TestServer.start();
		Field server = TestServer.class.getDeclaredField("server");
		server.setAccessible(true);
		Connector http = ((Server) server.get(null)).getConnectors()[0];
		READY.createNewFile();
		Scanner commands = new Scanner(System.in);
		while (commands.hasNextLine()) {
			if ("stop".equals(commands.nextLine())) {
				http.stop();
			} else {
				http.start();
			}
		}
		System.exit(0);
	}
}
