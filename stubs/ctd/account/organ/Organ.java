/* Stand-in for the absent framework ctd.*: an organisation unit with its settings, written from this project's callers. */
package ctd.account.organ;

import java.io.Serializable;
import java.util.Map;

public class Organ implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String name;
	private final Map<String, Object> properties;

	public Organ(String id, String name, Map<String, Object> properties) {
		this.id = id;
		this.name = name;
		this.properties = properties;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** A setting of this unit, e.g. "address_typeCode"; null if not set. */
	public Object getProperty(String name) {
		return properties.get(name);
	}
}
