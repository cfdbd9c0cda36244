/* Stand-in for the absent framework ctd.*: value conversion over Spring's conversion service, written from this project's callers. */
package ctd.util.converter;

import org.springframework.core.convert.support.DefaultConversionService;

public class ConversionUtils {

	private static final DefaultConversionService service = new DefaultConversionService();

	/** Converts o to type; a primitive type gives the boxed value. Failures are unchecked. */
	@SuppressWarnings("unchecked")
	public static <T> T convert(Object o, Class<T> type) {
		return (T) service.convert(o, type);
	}
}
