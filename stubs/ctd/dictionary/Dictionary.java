/* Stand-in for the absent framework ctd.*: a code list (key -> text) read from a .dic definition, written from this project's callers. */
package ctd.dictionary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * A dictionary: ordered items by key. Built by {@link DictionaryController} from a file
 * {@code <dic><item key=".." text=".." parent=".."/></dic>}; text defaults to the key, parent is
 * optional.
 */
public class Dictionary implements Serializable {
	private static final long serialVersionUID = 1L;

	/** {@link #getSlice} type: every item below the parent key, at any depth. */
	public static final int SLICE_ALL = 0;
	/** {@link #getSlice} type: only the direct children of the parent key. */
	public static final int SLICE_CHILD = 1;

	private String id;
	/** The parsed definition file. */
	protected transient Document defineDoc;
	private volatile Map<String, DictionaryItem> items = Collections.emptyMap();

	void setDefine(String id, Document doc) {
		this.id = id;
		this.defineDoc = doc;
	}

	public String getId() {
		return id;
	}

	/** Fills the items from the definition file. */
	public void init() {
		setItems(defineDoc == null ? null : defineDoc.getRootElement());
	}

	/** Replaces all items by the {@code <item>} children of the element (none when null). */
	@SuppressWarnings("unchecked")
	protected void setItems(Element root) {
		Map<String, DictionaryItem> m = new LinkedHashMap<String, DictionaryItem>();
		if (root != null) {
			for (Element e : (List<Element>) root.elements("item")) {
				String key = e.attributeValue("key");
				if (key == null) {
					throw new IllegalArgumentException("Dictionary [" + id + "]: an item has no key.");
				}
				String text = e.attributeValue("text");
				String parent = e.attributeValue("parent");
				m.put(key, new DictionaryItem(key, text == null ? key : text, isEmpty(parent) ? null : parent));
			}
		}
		items = Collections.unmodifiableMap(m);
	}

	/** All items by key, in file order (read-only). */
	public Map<String, DictionaryItem> getItems() {
		return items;
	}

	/** All items in file order. */
	public List<DictionaryItem> itemsList() {
		return new ArrayList<DictionaryItem>(items.values());
	}

	/** The item of a key, or null. */
	public DictionaryItem getItem(String key) {
		return key == null ? null : items.get(key);
	}

	/** The text of a key, or null when the key is unknown. */
	public String getText(String key) {
		DictionaryItem item = getItem(key);
		return item == null ? null : item.getText();
	}

	/**
	 * Items below parentKey (an empty parentKey means the top), all levels or direct children
	 * depending on sliceType, keeping those whose key starts with query or whose text contains
	 * it (an empty query keeps all).
	 */
	public List<DictionaryItem> getSlice(String parentKey, int sliceType, String query) {
		Map<String, DictionaryItem> all = items;
		List<DictionaryItem> slice = new ArrayList<DictionaryItem>();
		for (DictionaryItem item : all.values()) {
			boolean in;
			if (sliceType == SLICE_CHILD) {
				in = isEmpty(parentKey) ? item.getParent() == null : parentKey.equals(item.getParent());
			} else {
				in = isEmpty(parentKey) || isBelow(all, item, parentKey);
			}
			if (in && (isEmpty(query) || item.getKey().startsWith(query)
					|| (item.getText() != null && item.getText().contains(query)))) {
				slice.add(item);
			}
		}
		return slice;
	}

	private static boolean isBelow(Map<String, DictionaryItem> all, DictionaryItem item, String parentKey) {
		// the depth limit guards against parent cycles in a file
		for (int depth = 0; item != null && item.getParent() != null && depth < all.size(); depth++) {
			if (parentKey.equals(item.getParent())) {
				return true;
			}
			item = all.get(item.getParent());
		}
		return false;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
