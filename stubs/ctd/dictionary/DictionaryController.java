/* Stand-in for the absent framework ctd.*: loads and caches dictionaries from classpath .dic files, written from this project's callers. */
package ctd.dictionary;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.support.DefineCache;
import ctd.dictionary.support.XMLDictionary;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Dictionaries by id: "mpi.dic.stopCards" is read from the classpath file mpi/dic/stopCards.dic,
 * root {@code <dic>}. A root attribute {@code class} names a Dictionary subclass (usually a
 * CustomDictionary) to build instead of an XMLDictionary.
 */
public class DictionaryController {
	static final String SUFFIX = ".dic";
	private static final DictionaryController INSTANCE = new DictionaryController();

	private final DefineCache<Dictionary> cache = new DefineCache<Dictionary>(SUFFIX) {
		@Override
		protected Dictionary build(String id, Document doc) throws ControllerException {
			return create(id, doc);
		}
	};

	public static DictionaryController instance() {
		return INSTANCE;
	}

	/** The dictionary of an id, or null when it has no file. */
	public Dictionary get(String id) throws ControllerException {
		return cache.get(id);
	}

	/** Rereads the file of a dictionary, e.g. after it was rewritten. */
	public void reload(String id) throws ControllerException {
		cache.load(id);
	}

	private static Dictionary create(String id, Document doc) throws ControllerException {
		Element root = doc.getRootElement();
		if (!"dic".equals(root.getName())) {
			throw new ControllerException("Dictionary [" + id + "]: the root element must be <dic>.");
		}
		String cls = root.attributeValue("class");
		Dictionary dic;
		if (cls == null || cls.trim().length() == 0) {
			dic = new XMLDictionary();
		} else {
			Object o;
			try {
				o = Class.forName(cls.trim(), true, DefineCache.loader()).newInstance();
			} catch (ReflectiveOperationException e) {
				throw new ControllerException("Dictionary [" + id + "]: cannot create class " + cls + ".", e);
			}
			if (!(o instanceof Dictionary)) {
				throw new ControllerException("Dictionary [" + id + "]: " + cls + " is not a Dictionary.");
			}
			dic = (Dictionary) o;
		}
		dic.setDefine(id, doc);
		try {
			dic.init();
		} catch (RuntimeException e) {
			throw new ControllerException("Dictionary [" + id + "]: " + e.getMessage(), e);
		}
		return dic;
	}
}
