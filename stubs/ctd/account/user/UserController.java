/* Stand-in for the absent framework ctd.*: the users of the account configuration, written from this project's callers. */
package ctd.account.user;

import ctd.account.Accounts;
import ctd.account.UserRoleToken;
import ctd.account.organ.Organ;
import ctd.account.organ.OrganController;
import ctd.controller.exception.ControllerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class UserController {

	private static final UserController instance = new UserController();

	private Map<String, User> users;

	public static UserController instance() {
		return instance;
	}

	/** The user with this id, or null. */
	public User get(String id) throws ControllerException {
		return users().get(id);
	}

	private synchronized Map<String, User> users() throws ControllerException {
		if (users == null) {
			Map<String, User> m = new HashMap<String, User>();
			for (Object o : Accounts.read().getRootElement().elements("user")) {
				Element e = (Element) o;
				String id = e.attributeValue("id");
				String name = e.attributeValue("name");
				Organ unit = OrganController.instance().get(e.attributeValue("manageUnit"));
				List<UserRoleToken> tokens = new ArrayList<UserRoleToken>();
				for (Object r : e.elements("role")) {
					tokens.add(new UserRoleToken(id, ((Element) r).attributeValue("id"), unit));
				}
				m.put(id, new User(id, name, unit, e.attributeValue("password"), tokens));
			}
			users = m;
		}
		return users;
	}
}
