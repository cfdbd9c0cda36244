/* Stand-in for the absent framework ctd.*: base of dictionaries whose items come from code, written from this project's callers. */
package ctd.dictionary.support;

import ctd.dictionary.Dictionary;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dictionary configured as {@code <dic class="Subclass" source="a.b.Provider" method="m"/>}:
 * {@link #init()} calls the no-argument method m (static, or on a new Provider) and takes the
 * items from the {@code <item key text/>} children of the root of the Document it returns.
 * Without a source, the items listed in the file are used.
 */
public class CustomDictionary extends Dictionary {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(CustomDictionary.class);

	/**
	 * (Re)fills the items. If the source fails, the error is logged and the items stay as they
	 * were, so a later init can try again.
	 */
	@Override
	public void init() {
		Element root = defineDoc == null ? null : defineDoc.getRootElement();
		String source = root == null ? null : root.attributeValue("source");
		if (source == null || source.trim().length() == 0) {
			super.init();
			return;
		}
		String method = root.attributeValue("method");
		try {
			Class<?> c = Class.forName(source.trim(), true, DefineCache.loader());
			Method m = c.getMethod(method == null ? "" : method.trim());
			Object target = Modifier.isStatic(m.getModifiers()) ? null : c.newInstance();
			Object doc = m.invoke(target);
			if (!(doc instanceof Document)) {
				throw new IllegalStateException(source + "." + method + " did not return a Document.");
			}
			setItems(((Document) doc).getRootElement());
		} catch (Exception e) {
			logger.error("Init dictionary [" + getId() + "] from " + source + "." + method + " failed.", e);
		}
	}
}
