/* Stand-in for the absent framework ctd.*: dictionary whose items are listed in its .dic file, written from this project's callers. */
package ctd.dictionary.support;

import ctd.dictionary.Dictionary;

import org.dom4j.Document;

/** The plain dictionary: the items are the {@code <item key text/>} children of its file. */
public class XMLDictionary extends Dictionary {
	private static final long serialVersionUID = 1L;

	/**
	 * A copy of the definition document, for callers that edit it, write it back to the file and
	 * then reload the dictionary.
	 */
	public Document getDefineDoc() {
		return defineDoc == null ? null : (Document) defineDoc.clone();
	}
}
