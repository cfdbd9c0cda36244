/* Stand-in for the absent framework ctd.*: one code of a dictionary, written from this project's callers. */
package ctd.dictionary;

import java.io.Serializable;

/** A code (key) with its display text, and optionally the key of its parent code. */
public class DictionaryItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String key;
	private final String text;
	private final String parent;

	public DictionaryItem(String key, String text) {
		this(key, text, null);
	}

	public DictionaryItem(String key, String text, String parent) {
		this.key = key;
		this.text = text;
		this.parent = parent;
	}

	public String getKey() {
		return key;
	}

	public String getText() {
		return text;
	}

	/** Key of the parent item, or null for a top-level item. */
	public String getParent() {
		return parent;
	}

	@Override
	public String toString() {
		return key + "=" + text;
	}
}
