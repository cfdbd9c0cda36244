/* Stand-in for the absent framework ctd.*: the shared MongoDB client, written from this project's callers. */
package ctd.util;

import java.net.UnknownHostException;

import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

/**
 * Holds one Mongo client. It is null until {@link #init()}, which reads the server from the
 * system properties mpi.mongo.host (default 127.0.0.1) and mpi.mongo.port (default 27017).
 * The 2.x driver connects on first use.
 */
public class MongoUtil {

	private static volatile Mongo mongo;

	public static Mongo getMongo() {
		return mongo;
	}

	public static synchronized void init() throws UnknownHostException {
		if (mongo != null) {
			return;
		}
		String host = System.getProperty("mpi.mongo.host", "127.0.0.1");
		int port = Integer.getInteger("mpi.mongo.port", 27017);
		mongo = new MongoClient(new ServerAddress(host, port));
	}
}
