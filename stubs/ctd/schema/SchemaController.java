/* Stand-in for the absent framework ctd.*: loads and caches schemas from classpath .sc files, written from this project's callers. */
package ctd.schema;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.support.DefineCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Schemas by id: "mpi.schema.MPI_Card" is read from the classpath file mpi/schema/MPI_Card.sc:
 * {@code <entry alias=".." key=".." sortInfo="..">} with items
 * {@code <item id=".." alias=".." type=".." length=".." required="true" virtual="true" pkey="true" dic=".."/>}.
 * Only id is needed on an item; type defaults to string. The key is the entry's key attribute or
 * the item marked pkey.
 */
public class SchemaController {
	private static final SchemaController INSTANCE = new SchemaController();

	private final DefineCache<Schema> cache = new DefineCache<Schema>(".sc") {
		@Override
		protected Schema build(String id, Document doc) throws ControllerException {
			return parse(id, doc);
		}
	};

	public static SchemaController instance() {
		return INSTANCE;
	}

	/** The schema of an id; ControllerException when it has no file or the file is broken. */
	public Schema get(String id) throws ControllerException {
		Schema schema = cache.get(id);
		if (schema == null) {
			throw new ControllerException(ControllerException.NOT_FOUND, "Schema [" + id + "] not found.");
		}
		return schema;
	}

	/** The schema of an id, or null when it has none; a broken file gives IllegalStateException. */
	public Schema getSchema(String id) {
		try {
			return cache.get(id);
		} catch (ControllerException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Rereads the file of a schema, e.g. after it was rewritten. */
	public void reload(String id) throws ControllerException {
		if (cache.load(id) == null) {
			throw new ControllerException(ControllerException.NOT_FOUND, "Schema [" + id + "] not found.");
		}
	}

	@SuppressWarnings("unchecked")
	private static Schema parse(String id, Document doc) throws ControllerException {
		Element root = doc.getRootElement();
		if (!"entry".equals(root.getName())) {
			throw new ControllerException("Schema [" + id + "]: the root element must be <entry>.");
		}
		String key = attr(root, "key");
		List<SchemaItem> items = new ArrayList<SchemaItem>();
		Set<String> ids = new HashSet<String>();
		for (Element e : (List<Element>) root.elements("item")) {
			String itemId = attr(e, "id");
			if (itemId == null || !ids.add(itemId)) {
				throw new ControllerException("Schema [" + id + "]: an item has no id or a repeated id (" + itemId + ").");
			}
			String type = attr(e, "type");
			if (type == null) {
				type = "string";
			} else if (!SchemaItem.TYPES.contains(type)) {
				throw new ControllerException("Schema [" + id + "]: item [" + itemId + "] has unknown type " + type + ".");
			}
			int length = 0;
			if (attr(e, "length") != null) {
				try {
					length = Integer.parseInt(attr(e, "length"));
				} catch (NumberFormatException ex) {
					throw new ControllerException("Schema [" + id + "]: item [" + itemId + "] has a bad length.", ex);
				}
			}
			if (Boolean.parseBoolean(attr(e, "pkey"))) {
				if (key != null && !key.equals(itemId)) {
					throw new ControllerException("Schema [" + id + "]: two primary keys, " + key + " and " + itemId + ".");
				}
				key = itemId;
			}
			items.add(new SchemaItem(itemId, e.attributeValue("alias"), type, length,
					Boolean.parseBoolean(attr(e, "required")), Boolean.parseBoolean(attr(e, "virtual")), attr(e, "dic")));
		}
		if (key != null && !ids.contains(key)) {
			throw new ControllerException("Schema [" + id + "]: key " + key + " is not an item.");
		}
		return new Schema(id, root.attributeValue("alias"), key, attr(root, "sortInfo"), items);
	}

	/** Trimmed attribute value, null when absent or blank. */
	private static String attr(Element e, String name) {
		String v = e.attributeValue(name);
		return v == null || v.trim().length() == 0 ? null : v.trim();
	}
}
