/* Stand-in for the absent framework ctd.*: an entity definition (ordered items, primary key) read from a .sc file, written from this project's callers. */
package ctd.schema;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A schema: id, alias, primary-key item id, default sort and its items in file order. */
public class Schema implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String alias;
	private final String key;
	private final String sortInfo;
	private final List<SchemaItem> items;
	private final Map<String, SchemaItem> index = new LinkedHashMap<String, SchemaItem>();

	Schema(String id, String alias, String key, String sortInfo, List<SchemaItem> items) {
		this.id = id;
		this.alias = alias;
		this.key = key;
		this.sortInfo = sortInfo;
		this.items = Collections.unmodifiableList(items);
		for (SchemaItem item : items) {
			index.put(item.getId(), item);
		}
	}

	/** The schema id, e.g. "mpi.schema.MPI_Card" (also the entity name). */
	public String getId() {
		return id;
	}

	/** Display name; the id when none is set. */
	public String getAlias() {
		return alias == null || alias.length() == 0 ? id : alias;
	}

	/** Id of the primary-key item, or null when the schema has none. */
	public String getKey() {
		return key;
	}

	/** Default sort, or null. */
	public String getSortInfo() {
		return sortInfo;
	}

	/** The item of an id, or null. */
	public SchemaItem getItem(String id) {
		return id == null ? null : index.get(id);
	}

	/** All items in file order (read-only). */
	public List<SchemaItem> getItems() {
		return items;
	}

	public int getItemCount() {
		return items.size();
	}

	@Override
	public String toString() {
		return id;
	}
}
