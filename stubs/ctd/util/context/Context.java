/* Stand-in for the absent framework ctd.*: the request/thread context map with dotted-path lookup, written from this project's callers. */
package ctd.util.context;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * A map of context values. Besides plain keys, {@link #value(String)} and {@link #get(Object)}
 * resolve dotted paths such as "user.manageUnit.id" through nested maps, contexts and bean
 * getters; a missing step gives null.
 */
public class Context extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public Context() {
	}

	/** Plain key lookup; an absent key containing '.' is resolved as a path. */
	@Override
	public Object get(Object key) {
		Object v = super.get(key);
		if (v == null && key instanceof String && ((String) key).indexOf('.') > 0 && !super.containsKey(key)) {
			return resolve(this, (String) key);
		}
		return v;
	}

	/** Binds an object (usually the user) whose properties are then reachable by path. */
	public void putCtx(String name, Object o) {
		put(name, o);
	}

	/** Dotted-path lookup, e.g. value("user.userId"); null when any step is missing. */
	@SuppressWarnings("unchecked")
	public <T> T value(String path) {
		if (path == null) {
			return null;
		}
		return (T) resolve(this, path);
	}

	/** Resolves path against o: a whole-key match on a map wins, else the first segment is followed. */
	static Object resolve(Object o, String path) {
		if (o == null) {
			return null;
		}
		if (o instanceof Map && ((Map<?, ?>) o).containsKey(path)) {
			return ((Map<?, ?>) o).get(path);
		}
		int dot = path.indexOf('.');
		if (dot < 0) {
			return property(o, path);
		}
		return resolve(property(o, path.substring(0, dot)), path.substring(dot + 1));
	}

	private static Object property(Object o, String name) {
		if (o instanceof Map) {
			return ((Map<?, ?>) o).get(name);
		}
		BeanWrapper bw = PropertyAccessorFactory.forBeanPropertyAccess(o);
		return bw.isReadableProperty(name) ? bw.getPropertyValue(name) : null;
	}
}
