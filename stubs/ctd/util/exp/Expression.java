/* Stand-in for the absent framework ctd.*: base of the list expressions ["op", operand...], written from this project's callers. */
package ctd.util.exp;

import java.util.List;

/**
 * An operator of list expressions such as ["and", x, y]. Subclasses set {@link #symbol} and
 * override what they support; the base renders the operands joined by the symbol.
 */
public class Expression {

	protected String symbol;

	/** The base has no evaluation rule. */
	public Object run(List<?> exp) throws ExpException {
		throw new ExpException("expression [" + (exp.isEmpty() ? symbol : exp.get(0)) + "] cannot be evaluated");
	}

	/** Renders through the shared {@link ExpressionProcessor}. */
	public String toString(List<?> exp) throws ExpException {
		return toString(exp, ExpressionProcessor.instance());
	}

	/** Renders operands 1..n joined by " symbol "; nested lists are rendered by processor. */
	public String toString(List<?> exp, ExpressionProcessor processor) throws ExpException {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < exp.size(); i++) {
			if (i > 1) {
				sb.append(' ').append(symbol).append(' ');
			}
			Object o = exp.get(i);
			sb.append(o instanceof List ? processor.toString((List<?>) o) : String.valueOf(o));
		}
		return sb.toString();
	}
}
