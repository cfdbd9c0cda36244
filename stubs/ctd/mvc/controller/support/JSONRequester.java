/* Stand-in for the absent framework ctd.*: the servlet dispatching JSON requests to service beans, written from this project's callers. */
package ctd.mvc.controller.support;

import ctd.account.UserRoleToken;
import ctd.account.user.User;
import ctd.account.user.UserController;
import ctd.mvc.controller.util.UserRoleTokenUtils;
import ctd.security.exception.SecurityException;
import ctd.service.core.ServiceException;
import ctd.service.dao.DBService;
import ctd.util.AppContextHolder;
import ctd.util.JSONUtils;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Takes a POSTed JSON request {serviceId, action, ...} and answers with the JSON response map
 * {code, msg, body, ...}. serviceId names a {@link DBService} Spring bean, called for the signed-in
 * user with a fresh context ("$httpRequest", "$userRoleToken", "user", "$dbSession") that is also the
 * thread's context; the session's transaction is committed on success and rolled back on failure.
 * The serviceIds "logon" {uid, pwd} and "logoff" sign in and out. Needs no servlet initialisation.
 */
public class JSONRequester extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Log logger = LogFactory.getLog(JSONRequester.class);

	public static final String SESSION_FACTORY = "mySessionFactory";

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Map<String, Object> res = new HashMap<String, Object>();
		res.put("code", 200);
		res.put("msg", "Success");
		Map<String, Object> req = null;
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> parsed = JSONUtils.parse(readBody(request), HashMap.class);
			req = parsed;
		} catch (RuntimeException e) {
			logger.debug("Invalid JSON request.", e);
		}
		if (req == null) {
			fail(res, 400, "Invalid JSON request.");
		} else {
			String serviceId = String.valueOf(req.get("serviceId"));
			if ("logon".equals(serviceId)) {
				logon(request, req, res);
			} else if ("logoff".equals(serviceId)) {
				HttpSession session = request.getSession(false);
				if (session != null) {
					session.invalidate();
				}
			} else {
				invoke(request, serviceId, req, res);
			}
		}
		write(response, res);
	}

	private void invoke(HttpServletRequest request, String serviceId, Map<String, Object> req, Map<String, Object> res) {
		UserRoleToken token;
		User user;
		try {
			token = UserRoleTokenUtils.getUserRoleToken(request);
			user = UserController.instance().get(token.getUserId());
			if (user == null) {
				throw new SecurityException(SecurityException.NOT_LOGON, "Unknown user.");
			}
		} catch (SecurityException e) {
			fail(res, e.getCode(), "NotLogon");
			return;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			fail(res, 500, e.getMessage());
			return;
		}
		Object bean;
		try {
			bean = AppContextHolder.getBean(serviceId);
		} catch (RuntimeException e) {
			bean = null;
		}
		if (!(bean instanceof DBService)) {
			fail(res, 404, "Service [" + serviceId + "] not found.");
			return;
		}
		Session ss = null;
		try {
			ss = AppContextHolder.getBean(SESSION_FACTORY, SessionFactory.class).openSession();
			Context ctx = new Context();
			ctx.put("$httpRequest", request);
			ctx.put("$userRoleToken", token);
			ctx.putCtx("user", user);
			ctx.put("$dbSession", ss);
			ContextUtils.setContext(ctx);
			ss.beginTransaction();
			((DBService) bean).execute(req, res, ctx);
			Transaction t = ss.getTransaction();
			if (!t.isActive() && ss.isDirty()) {
				// the service committed part way and changed more afterwards
				t = ss.beginTransaction();
			}
			if (t.isActive()) {
				t.commit();
			}
		} catch (Exception e) {
			logger.error("Service [" + serviceId + "] failed.", e);
			rollback(ss);
			res.remove("body");
			fail(res, e instanceof ServiceException ? ((ServiceException) e).getCode() : 500, e.getMessage());
		} finally {
			close(ss);
			ContextUtils.clear();
		}
	}

	private void logon(HttpServletRequest request, Map<String, Object> req, Map<String, Object> res) {
		try {
			Object uid = req.get("uid");
			User user = uid == null ? null : UserController.instance().get(uid.toString());
			Object pwd = req.get("pwd");
			if (user == null || pwd == null || !user.checkPassword(pwd.toString()) || user.getUserRoleTokens().isEmpty()) {
				fail(res, SecurityException.NOT_LOGON, "Wrong user id or password.");
				return;
			}
			UserRoleToken token = user.getUserRoleTokens().iterator().next();
			UserRoleTokenUtils.setUserRoleToken(request, token);
			Map<String, Object> body = new HashMap<String, Object>();
			body.put("userId", user.getUserId());
			body.put("name", user.getName());
			body.put("roleId", token.getRoleId());
			body.put("manageUnit", user.getManageUnit() == null ? null : user.getManageUnit().getId());
			res.put("body", body);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			fail(res, 500, e.getMessage());
		}
	}

	private static void fail(Map<String, Object> res, int code, String msg) {
		res.put("code", code);
		res.put("msg", msg);
	}

	private static void rollback(Session ss) {
		try {
			if (ss != null && ss.isOpen() && ss.getTransaction().isActive()) {
				ss.getTransaction().rollback();
			}
		} catch (RuntimeException e) {
			logger.error("Rollback failed.", e);
		}
	}

	private static void close(Session ss) {
		try {
			if (ss != null && ss.isOpen()) {
				ss.close();
			}
		} catch (RuntimeException e) {
			logger.error("Closing the session failed.", e);
		}
	}

	private static String readBody(HttpServletRequest request) throws IOException {
		String enc = request.getCharacterEncoding();
		InputStream in = request.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return enc == null ? new String(out.toByteArray(), StandardCharsets.UTF_8) : out.toString(enc);
	}

	private static void write(HttpServletResponse response, Map<String, Object> res) throws IOException {
		String json;
		try {
			json = JSONUtils.writeValueAsString(res);
		} catch (RuntimeException e) {
			logger.error("Writing the response failed.", e);
			Map<String, Object> err = new HashMap<String, Object>();
			fail(err, 500, "Response not writable as JSON: " + e.getMessage());
			json = JSONUtils.writeValueAsString(err);
		}
		response.setContentType("application/json;charset=UTF-8");
		response.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
	}
}
