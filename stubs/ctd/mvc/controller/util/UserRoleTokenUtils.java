/* Stand-in for the absent framework ctd.*: the signed-in user's role token in the HTTP session, written from this project's callers. */
package ctd.mvc.controller.util;

import ctd.account.UserRoleToken;
import ctd.security.exception.SecurityException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class UserRoleTokenUtils {

	/** The HTTP session attribute holding the token. */
	public static final String SESSION_ATTRIBUTE = "$userRoleToken";

	/** The token of the signed-in user; SecurityException NOT_LOGON if there is none. */
	public static UserRoleToken getUserRoleToken(HttpServletRequest request) throws SecurityException {
		HttpSession session = request.getSession(false);
		Object token = session == null ? null : session.getAttribute(SESSION_ATTRIBUTE);
		if (token instanceof UserRoleToken) {
			return (UserRoleToken) token;
		}
		throw new SecurityException(SecurityException.NOT_LOGON, "Not logged on.");
	}

	/** Signs in: stores the token in a fresh HTTP session. */
	public static void setUserRoleToken(HttpServletRequest request, UserRoleToken token) {
		HttpSession old = request.getSession(false);
		if (old != null) {
			old.invalidate();
		}
		request.getSession(true).setAttribute(SESSION_ATTRIBUTE, token);
	}
}
