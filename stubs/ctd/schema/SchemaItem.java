/* Stand-in for the absent framework ctd.*: one field of a schema, with type conversion and dictionary lookup, written from this project's callers. */
package ctd.schema;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.validator.ValidateException;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A schema field. Types: string, int, long, double, date, timestamp. A coded item names the id of
 * its dictionary. Values given in form shape ({key, text} maps) are taken by their key.
 */
public class SchemaItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The types an item may have. */
	static final List<String> TYPES = Arrays.asList("string", "int", "long", "double", "date", "timestamp");

	private final String id;
	private final String alias;
	private final String type;
	private final int length;
	private final boolean required;
	private final boolean virtual;
	private final String dic;

	SchemaItem(String id, String alias, String type, int length, boolean required, boolean virtual, String dic) {
		this.id = id;
		this.alias = alias;
		this.type = type;
		this.length = length;
		this.required = required;
		this.virtual = virtual;
		this.dic = dic;
	}

	public String getId() {
		return id;
	}

	/** Label; the id when none is set. */
	public String getAlias() {
		return alias == null || alias.length() == 0 ? id : alias;
	}

	public String getType() {
		return type;
	}

	/** Whether the value is a code of a dictionary. */
	public boolean isCodedValue() {
		return dic != null;
	}

	/** Whether the item is not stored. */
	public boolean isVirtual() {
		return virtual;
	}

	public boolean isRequired() {
		return required;
	}

	/** The dictionary of a coded item; null when the item is not coded or its dictionary has no file. */
	public Dictionary getRefDic() {
		if (dic == null) {
			return null;
		}
		try {
			return DictionaryController.instance().get(dic);
		} catch (ControllerException e) {
			throw new IllegalStateException("Dictionary [" + dic + "] of item [" + id + "]: " + e.getMessage(), e);
		}
	}

	/**
	 * Text to show for a value: for a coded item the dictionary text of the code (null for an
	 * unknown code); otherwise the value as a string, dates formatted by the item's type.
	 */
	public String toDisplayValue(Object value) {
		value = unwrap(value);
		if (value == null) {
			return null;
		}
		if (dic != null) {
			Dictionary d = getRefDic();
			return d == null ? null : d.getText(String.valueOf(value));
		}
		if (value instanceof Date) {
			return format((Date) value);
		}
		return String.valueOf(value);
	}

	/**
	 * The value converted to the item's type: String, Integer, Long, Double or Date (from a Date,
	 * milliseconds, or "yyyy-MM-dd" / "yyyy-MM-dd HH:mm:ss"). A blank value of a non-string item
	 * gives null. A value that does not convert, or a string longer than the item's length,
	 * throws ValidateException.
	 */
	public Object toPersistValue(Object value) {
		value = unwrap(value);
		if (value == null) {
			return null;
		}
		if ("string".equals(type)) {
			String s = value instanceof Date ? format((Date) value) : String.valueOf(value);
			if (length > 0 && s.length() > length) {
				throw new ValidateException("The value of field [" + id + "] is longer than " + length + ".");
			}
			return s;
		}
		if (!(value instanceof Number) && !(value instanceof Date)) {
			String s = String.valueOf(value).trim();
			if (s.length() == 0) {
				return null;
			}
			value = s;
		}
		try {
			if ("int".equals(type)) {
				return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf((String) value);
			}
			if ("long".equals(type)) {
				return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf((String) value);
			}
			if ("double".equals(type)) {
				return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf((String) value);
			}
		} catch (RuntimeException e) {
			throw new ValidateException("The value of field [" + id + "] is not a valid " + type + ": " + value, e);
		}
		if (value instanceof Date) {
			return value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		Date d = parse((String) value, "yyyy-MM-dd HH:mm:ss");
		if (d == null) {
			d = parse((String) value, "yyyy-MM-dd");
		}
		if (d == null) {
			throw new ValidateException("The value of field [" + id + "] is not a valid " + type + ": " + value);
		}
		return d;
	}

	private static Object unwrap(Object value) {
		return value instanceof Map ? ((Map<?, ?>) value).get("key") : value;
	}

	private String format(Date d) {
		return new SimpleDateFormat("date".equals(type) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(d);
	}

	private static Date parse(String s, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date d = f.parse(s, pos);
		return pos.getIndex() == s.length() ? d : null;
	}

	@Override
	public String toString() {
		return id;
	}
}
