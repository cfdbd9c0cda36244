/* Stand-in for the absent framework ctd.*: JSON reading and writing over Jackson 2, written from this project's callers. */
package ctd.util;

import java.io.IOException;
import java.text.SimpleDateFormat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * JSON conversion. Dates are written as "yyyy-MM-dd HH:mm:ss" strings in the JVM's time zone;
 * failures are thrown as unchecked {@link IllegalArgumentException}.
 */
public class JSONUtils {

	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final ObjectMapper mapper = new ObjectMapper();

	static {
		mapper.setDateFormat(new SimpleDateFormat(DATE_FORMAT));
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public static String writeValueAsString(Object o) {
		try {
			return mapper.writeValueAsString(o);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("write json failed: " + e.getMessage(), e);
		}
	}

	/** Parses json into type (maps hold nested maps and lists); null text gives null. */
	public static <T> T parse(String json, Class<T> type) {
		if (json == null) {
			return null;
		}
		try {
			return mapper.readValue(json, type);
		} catch (IOException e) {
			throw new IllegalArgumentException("parse json failed: " + e.getMessage(), e);
		}
	}
}
