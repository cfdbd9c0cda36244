/* Stand-in for the absent framework ctd.*: schema-driven CRUD over Hibernate dynamic-map entities, written from this project's callers. */
package ctd.dao;

import ctd.dao.exception.DataAccessException;
import ctd.dao.exception.QueryDataAccessException;
import ctd.schema.Schema;
import ctd.schema.SchemaController;
import ctd.schema.SchemaItem;
import ctd.util.context.Context;
import ctd.validator.ValidateException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Reads and writes the rows of one schema. The entity is the Hibernate dynamic-map entity named
 * by the schema id (Hibernate also imports its short name, MPI_Card). The session is the
 * one given, else the context's "$dbSession"; the DAO joins its transaction and never commits,
 * except through {@link #commitTransaction()}. Rows come back as plain copies, so callers may
 * change them freely.
 */
public class SimpleDAO {

	private static final String DB_SESSION = "$dbSession";
	private static final int DEFAULT_PAGE_SIZE = 25;
	private static final AtomicLong lastKey = new AtomicLong();
	private static final Map<String, String> OPS = new HashMap<String, String>();

	static {
		OPS.put("eq", "=");
		OPS.put("ne", "<>");
		OPS.put("ge", ">=");
		OPS.put("le", "<=");
		OPS.put("gt", ">");
		OPS.put("lt", "<");
		OPS.put("like", "like");
	}

	private final Session session;
	private final Schema schema;
	private final Context ctx;
	private final String entityName;

	public SimpleDAO(Schema schema, Context ctx) {
		this(null, schema, ctx);
	}

	public SimpleDAO(String schemaId, Context ctx) throws DataAccessException {
		this(null, schemaId, ctx);
	}

	public SimpleDAO(Session session, String schemaId, Context ctx) throws DataAccessException {
		this(session, schema(schemaId), ctx);
	}

	private SimpleDAO(Session session, Schema schema, Context ctx) {
		if (schema == null) {
			throw new IllegalArgumentException("Schema is null.");
		}
		this.session = session;
		this.schema = schema;
		this.ctx = ctx;
		this.entityName = schema.getId();
	}

	private static Schema schema(String id) throws DataAccessException {
		Schema sc = SchemaController.instance().getSchema(id);
		if (sc == null) {
			throw new DataAccessException("Schema [" + id + "] not found.");
		}
		return sc;
	}

	/**
	 * Saves a new row made of the schema items found in data (other keys are ignored, values are
	 * converted to the item types). A missing primary key is generated. Returns the saved row.
	 */
	public Map<String, Object> create(Map<String, Object> data) throws DataAccessException {
		Map<String, Object> rec = merge(data, new HashMap<String, Object>(), true);
		String key = schema.getKey();
		if (key != null && isEmpty(rec.get(key))) {
			rec.put(key, newKey());
		}
		validate(rec);
		try {
			session().save(entityName, rec);
		} catch (HibernateException e) {
			throw new DataAccessException("Create " + entityName + " failed.", e);
		}
		return copy(rec);
	}

	/** Changes the row named by data's primary key: the schema items present in data are set. */
	public Map<String, Object> update(Map<String, Object> data) throws DataAccessException {
		Object pkey = data.get(schema.getKey());
		if (isEmpty(pkey)) {
			throw new DataAccessException("Update " + entityName + " failed: primary key [" + schema.getKey() + "] missing.");
		}
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> rec = (Map<String, Object>) session().get(entityName, pkey(pkey));
			if (rec == null) {
				throw new DataAccessException("Update " + entityName + " failed: no row [" + pkey + "].");
			}
			merge(data, rec, false);
			validate(rec);
			return copy(rec);
		} catch (HibernateException e) {
			throw new DataAccessException("Update " + entityName + " failed.", e);
		}
	}

	/** The row with this primary key, or null. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> load(Object pkey) throws DataAccessException {
		if (isEmpty(pkey)) {
			return null;
		}
		try {
			return copy((Map<String, Object>) session().get(entityName, pkey(pkey)));
		} catch (HibernateException e) {
			throw new DataAccessException("Load " + entityName + " [" + pkey + "] failed.", e);
		}
	}

	public void remove(Object pkey) throws DataAccessException {
		try {
			Session ss = session();
			Object rec = isEmpty(pkey) ? null : ss.get(entityName, pkey(pkey));
			if (rec != null) {
				ss.delete(entityName, rec);
			}
		} catch (HibernateException e) {
			throw new DataAccessException("Remove " + entityName + " [" + pkey + "] failed.", e);
		}
	}

	/** Deletes every row whose field equals value. */
	public void removeByFieldValue(String field, Object value) throws DataAccessException {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		String where = compare(field, "=", value, params);
		try {
			bind(session().createQuery("delete from " + entityName + " where " + where), params).executeUpdate();
		} catch (HibernateException e) {
			throw new DataAccessException("Remove " + entityName + " by " + field + " failed.", e);
		}
	}

	/** Rows whose fields equal all the given values. */
	public List<Map<String, Object>> find(Map<String, Object> fields) throws QueryDataAccessException {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		StringBuilder where = new StringBuilder();
		for (Map.Entry<String, Object> e : fields.entrySet()) {
			where.append(where.length() == 0 ? "" : " and ").append(compare(e.getKey(), "=", e.getValue(), params));
		}
		return query(where.toString(), params, 0, 0, null, null).getRecords();
	}

	/** All rows matching the condition expression, e.g. ["and",["eq",["$","mpiId"],["s","1"]],...]. */
	public QueryResult find(List<?> cnd) throws QueryDataAccessException {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		return query(cnd == null ? "" : where(cnd, params), params, 0, 0, null, null);
	}

	/**
	 * One page of the rows matching cnd. pageNo counts from 1; pageSize defaults to 25. orderBy
	 * lists fields like "cardNo desc, mpiId" (default: the primary key); fields, when given,
	 * limits the keys of the returned rows.
	 */
	public QueryResult find(List<?> cnd, int pageNo, int pageSize, String orderBy, List<String> fields)
			throws QueryDataAccessException {
		int size = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
		int first = (Math.max(pageNo, 1) - 1) * size;
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		return query(cnd == null ? "" : where(cnd, params), params, first, size, orderBy, fields);
	}

	/** Starts a transaction on the session unless one is active. */
	public void beginTransaction() throws DataAccessException {
		try {
			Transaction t = session().getTransaction();
			if (!t.isActive()) {
				t.begin();
			}
		} catch (HibernateException e) {
			throw new DataAccessException("Begin transaction failed.", e);
		}
	}

	/** Commits the session's active transaction. */
	public void commitTransaction() throws DataAccessException {
		try {
			Transaction t = session().getTransaction();
			if (t.isActive()) {
				t.commit();
			}
		} catch (HibernateException e) {
			throw new DataAccessException("Commit transaction failed.", e);
		}
	}

	private Session session() throws DataAccessException {
		Object s = session != null ? session : ctx == null ? null : ctx.get(DB_SESSION);
		if (!(s instanceof Session) || !((Session) s).isOpen()) {
			throw new DataAccessException("No open Hibernate session in context [" + DB_SESSION + "].");
		}
		return (Session) s;
	}

	private QueryResult query(String where, Map<String, Object> params, int first, int max, String orderBy,
			List<String> fields) throws QueryDataAccessException {
		String from = "from " + entityName + (where.length() == 0 ? "" : " where " + where);
		String order = orderBy(orderBy);
		try {
			Session ss = session();
			Query q = bind(ss.createQuery(from + order), params);
			if (max > 0) {
				q.setFirstResult(first).setMaxResults(max);
			}
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Object o : q.list()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> row = copy((Map<String, Object>) o);
				if (fields != null) {
					row.keySet().retainAll(fields);
				}
				rows.add(row);
			}
			long total = rows.size();
			if (max > 0) {
				total = ((Number) bind(ss.createQuery("select count(*) " + from), params).uniqueResult()).longValue();
			}
			return new QueryResult(rows, total);
		} catch (DataAccessException e) {
			throw new QueryDataAccessException(e.getMessage(), e);
		} catch (HibernateException e) {
			throw new QueryDataAccessException("Query " + entityName + " failed: " + from, e);
		}
	}

	private static Query bind(Query q, Map<String, Object> params) {
		for (Map.Entry<String, Object> p : params.entrySet()) {
			if (p.getValue() instanceof Collection) {
				q.setParameterList(p.getKey(), (Collection<?>) p.getValue());
			} else {
				q.setParameter(p.getKey(), p.getValue());
			}
		}
		return q;
	}

	/** The HQL of a condition expression; literal values go to params. */
	private String where(Object exp, Map<String, Object> params) throws QueryDataAccessException {
		if (!(exp instanceof List) || ((List<?>) exp).isEmpty()) {
			throw new QueryDataAccessException("Invalid condition: " + exp);
		}
		List<?> x = (List<?>) exp;
		String op = String.valueOf(x.get(0));
		if ("and".equals(op) || "or".equals(op)) {
			if (x.size() == 1) {
				return "1=1";
			}
			StringBuilder sb = new StringBuilder("(");
			for (int i = 1; i < x.size(); i++) {
				sb.append(i == 1 ? "" : " " + op + " ").append(where(x.get(i), params));
			}
			return sb.append(')').toString();
		}
		if ("isNull".equals(op) && x.size() >= 2) {
			boolean not = x.size() > 2 && "not".equals(literal(x.get(2)));
			return field(x.get(1)) + (not ? " is not null" : " is null");
		}
		if ("in".equals(op) && x.size() >= 2) {
			String f = field(x.get(1));
			List<Object> values = new ArrayList<Object>();
			for (Object v : x.subList(2, x.size())) {
				if (v instanceof List && !isLiteral(v)) {
					for (Object e : (List<?>) v) {
						values.add(item(f).toPersistValue(literal(e)));
					}
				} else {
					values.add(item(f).toPersistValue(literal(v)));
				}
			}
			if (values.isEmpty()) {
				return "1=0";
			}
			String p = "p" + params.size();
			params.put(p, values);
			return f + " in (:" + p + ")";
		}
		String sym = OPS.get(op);
		if (sym == null || x.size() != 3 || !isField(x.get(1))) {
			throw new QueryDataAccessException("Unsupported condition: " + exp);
		}
		if (isField(x.get(2))) {
			return field(x.get(1)) + " " + sym + " " + field(x.get(2));
		}
		return compare(field(x.get(1)), sym, literal(x.get(2)), params);
	}

	/** "field op :pN", the value converted to the field's type (as text for like). */
	private String compare(String field, String sym, Object value, Map<String, Object> params)
			throws QueryDataAccessException {
		SchemaItem it = item(field);
		if (value == null && ("=".equals(sym) || "<>".equals(sym))) {
			return field + ("=".equals(sym) ? " is null" : " is not null");
		}
		String p = "p" + params.size();
		params.put(p, "like".equals(sym) ? String.valueOf(value) : it.toPersistValue(value));
		return field + " " + sym + " :" + p;
	}

	private static boolean isField(Object e) {
		return e instanceof List && ((List<?>) e).size() == 2 && "$".equals(((List<?>) e).get(0))
				&& !String.valueOf(((List<?>) e).get(1)).startsWith("%");
	}

	private static boolean isLiteral(Object e) {
		if (!(e instanceof List) || ((List<?>) e).size() != 2) {
			return false;
		}
		Object t = ((List<?>) e).get(0);
		return "s".equals(t) || "d".equals(t) || "i".equals(t)
				|| ("$".equals(t) && String.valueOf(((List<?>) e).get(1)).startsWith("%"));
	}

	/** ["$","a.field"] gives "field" (a schema item, alias prefix dropped). */
	private String field(Object e) throws QueryDataAccessException {
		if (!isField(e)) {
			throw new QueryDataAccessException("A field reference is expected: " + e);
		}
		String name = String.valueOf(((List<?>) e).get(1)).replaceFirst("^\\w+\\.", "");
		item(name);
		return name;
	}

	/** ["s",v] text, ["d",v] number, ["i",v] integer, ["$","%name"] a context value; a bare value as is. */
	private Object literal(Object e) throws QueryDataAccessException {
		if (!(e instanceof List)) {
			return e;
		}
		if (!isLiteral(e)) {
			throw new QueryDataAccessException("A value is expected: " + e);
		}
		String type = (String) ((List<?>) e).get(0);
		Object v = ((List<?>) e).get(1);
		if (v == null) {
			return null;
		}
		try {
			if ("d".equals(type)) {
				return v instanceof Number ? v : new BigDecimal(v.toString().trim());
			}
			if ("i".equals(type)) {
				return v instanceof Number ? (Object) ((Number) v).longValue() : Long.valueOf(v.toString().trim());
			}
		} catch (NumberFormatException ex) {
			throw new QueryDataAccessException("Not a number: " + e, ex);
		}
		if ("$".equals(type)) {
			return ctx == null ? null : ctx.value(v.toString().substring(1));
		}
		return v.toString();
	}

	/** " order by ..." from "f1 desc, f2" (fields checked against the schema), else by the key. */
	private String orderBy(String orderBy) throws QueryDataAccessException {
		if (orderBy == null || orderBy.trim().length() == 0) {
			return schema.getKey() == null ? "" : " order by " + schema.getKey();
		}
		StringBuilder sb = new StringBuilder();
		for (String part : orderBy.trim().split("\\s*,\\s*")) {
			String[] w = part.split("\\s+");
			String f = w[0].replaceFirst("^\\w+\\.", "");
			item(f);
			if (w.length > 2 || (w.length == 2 && !w[1].matches("(?i)asc|desc"))) {
				throw new QueryDataAccessException("Invalid order: " + orderBy);
			}
			sb.append(sb.length() == 0 ? " order by " : ", ").append(f).append(w.length == 2 ? " " + w[1] : "");
		}
		return sb.toString();
	}

	private SchemaItem item(String id) throws QueryDataAccessException {
		SchemaItem it = id == null ? null : schema.getItem(id);
		if (it == null || it.isVirtual()) {
			throw new QueryDataAccessException("Field [" + id + "] is not stored by schema [" + schema.getId() + "].");
		}
		return it;
	}

	/** Copies the stored schema items present in data into rec, converted; withKey false keeps rec's key. */
	private Map<String, Object> merge(Map<String, Object> data, Map<String, Object> rec, boolean withKey) {
		for (SchemaItem it : schema.getItems()) {
			String id = it.getId();
			if (it.isVirtual() || !data.containsKey(id) || (!withKey && id.equals(schema.getKey()))) {
				continue;
			}
			Object v = data.get(id);
			rec.put(id, v == null ? null : it.toPersistValue(v));
		}
		return rec;
	}

	/** Every required stored item but the key must have a value. */
	private void validate(Map<String, Object> rec) {
		for (SchemaItem it : schema.getItems()) {
			if (it.isRequired() && !it.isVirtual() && !it.getId().equals(schema.getKey()) && isEmpty(rec.get(it.getId()))) {
				throw new ValidateException("The value of field [" + it.getId() + "] of " + entityName + " is required.");
			}
		}
	}

	private Serializable pkey(Object pkey) {
		SchemaItem it = schema.getItem(schema.getKey());
		return (Serializable) (it == null ? pkey : it.toPersistValue(pkey));
	}

	/** A plain copy of a row, without Hibernate's "$type$" entry. */
	private static Map<String, Object> copy(Map<String, Object> row) {
		if (row == null) {
			return null;
		}
		Map<String, Object> m = new HashMap<String, Object>(row);
		m.remove("$type$");
		return m;
	}

	private static boolean isEmpty(Object v) {
		return v == null || (v instanceof String && ((String) v).length() == 0);
	}

	/**
	 * A new key: 32 hex characters, the first 16 a per-JVM increasing time stamp, the rest random,
	 * so that keys sort in creation order (the queue tables are read and purged by key order).
	 */
	static String newKey() {
		long now = System.currentTimeMillis() << 12;
		long prev;
		long next;
		do {
			prev = lastKey.get();
			next = Math.max(now, prev + 1);
		} while (!lastKey.compareAndSet(prev, next));
		return String.format("%016x%016x", next, UUID.randomUUID().getLeastSignificantBits());
	}
}
