/* Stand-in for the absent framework ctd.*: reads the account configuration of the stand-in sign-in service, written from this project's callers. */
package ctd.account;

import java.net.URL;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * The classpath file mpi/account/accounts.xml: &lt;organ id name&gt; elements with
 * &lt;property name value/&gt; children, and &lt;user id name manageUnit password?&gt; elements with
 * &lt;role id/&gt; children (one role token each). password is the SHA-256 hex of the password;
 * users without one cannot sign in over HTTP.
 */
public final class Accounts {

	public static final String RESOURCE = "mpi/account/accounts.xml";

	private Accounts() {
	}

	public static Document read() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		URL url = cl == null ? null : cl.getResource(RESOURCE);
		if (url == null) {
			url = Accounts.class.getClassLoader().getResource(RESOURCE);
		}
		if (url == null) {
			throw new IllegalStateException("Account configuration " + RESOURCE + " not found on the classpath.");
		}
		try {
			return new SAXReader().read(url);
		} catch (DocumentException e) {
			throw new IllegalStateException("Account configuration " + RESOURCE + " unreadable.", e);
		}
	}
}
