/* Stand-in for the absent framework ctd.*: base of the JSON services the dispatcher calls, written from this project's callers. */
package ctd.service.dao;

import ctd.service.core.ServiceException;
import ctd.util.context.Context;

import java.util.Map;

/**
 * A service bean named by a JSON request's serviceId. ctx holds "$httpRequest", "user" and an
 * open Hibernate session "$dbSession" whose transaction the dispatcher commits on success and
 * rolls back on failure.
 */
public abstract class DBService {

	/** Handles req; results go into res ("body", and "code"/"msg" on failure). */
	public abstract void execute(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException;
}
