/* Stand-in for the absent framework ctd.*: registry that dispatches list expressions by operator name, written from this project's callers. */
package ctd.util.exp;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the {@link Expression} named at index 0 of a list expression and runs or renders it.
 * The shared instance is filled by configuration, e.g. a Spring bean with factory-method
 * "instance" and the property "expressions".
 */
public class ExpressionProcessor {

	private static final ExpressionProcessor instance = new ExpressionProcessor();

	private final Map<String, Expression> expressions = new ConcurrentHashMap<String, Expression>();

	public static ExpressionProcessor instance() {
		return instance;
	}

	public void register(String name, Expression exp) {
		expressions.put(name, exp);
	}

	public void setExpressions(Map<String, ? extends Expression> exps) {
		expressions.putAll(exps);
	}

	public Object run(List<?> exp) throws ExpException {
		return lookup(exp).run(exp);
	}

	public String toString(List<?> exp) throws ExpException {
		return lookup(exp).toString(exp);
	}

	private Expression lookup(List<?> exp) throws ExpException {
		Object name = exp.isEmpty() ? null : exp.get(0);
		Expression e = name == null ? null : expressions.get(String.valueOf(name));
		if (e == null) {
			throw new ExpException("expression not registered: " + name);
		}
		return e;
	}
}
