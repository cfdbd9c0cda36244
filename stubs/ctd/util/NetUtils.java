/* Stand-in for the absent framework ctd.*: local network address, written from this project's callers. */
package ctd.util;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetUtils {

	private static String localHost;

	/**
	 * This machine's IP address: the address of its host name unless that is a loopback address,
	 * else the first non-loopback IPv4 address of an interface, else the loopback address.
	 */
	public static synchronized String getLocalHost() {
		if (localHost == null) {
			localHost = findLocalHost();
		}
		return localHost;
	}

	private static String findLocalHost() {
		try {
			InetAddress addr = InetAddress.getLocalHost();
			if (!addr.isLoopbackAddress()) {
				return addr.getHostAddress();
			}
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
						return a.getHostAddress();
					}
				}
			}
			return addr.getHostAddress();
		} catch (IOException e) {
			return "127.0.0.1";
		}
	}
}
