/* Stand-in for the absent framework ctd.*: the organisation units of the account configuration, written from this project's callers. */
package ctd.account.organ;

import ctd.account.Accounts;
import ctd.controller.exception.ControllerException;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class OrganController {

	private static final OrganController instance = new OrganController();

	private Map<String, Organ> organs;

	public static OrganController instance() {
		return instance;
	}

	/** The unit with this id, or null. */
	public Organ get(String id) throws ControllerException {
		return organs().get(id);
	}

	private synchronized Map<String, Organ> organs() {
		if (organs == null) {
			Map<String, Organ> m = new HashMap<String, Organ>();
			for (Object o : Accounts.read().getRootElement().elements("organ")) {
				Element e = (Element) o;
				Map<String, Object> props = new HashMap<String, Object>();
				for (Object p : e.elements("property")) {
					props.put(((Element) p).attributeValue("name"), ((Element) p).attributeValue("value"));
				}
				m.put(e.attributeValue("id"), new Organ(e.attributeValue("id"), e.attributeValue("name"), props));
			}
			organs = m;
		}
		return organs;
	}
}
