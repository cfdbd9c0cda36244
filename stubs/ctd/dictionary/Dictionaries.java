/* Stand-in for the absent framework ctd.*: access to raw dictionary definition documents, written from this project's callers. */
package ctd.dictionary;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.support.DefineCache;

import java.net.URL;

import org.dom4j.Document;

/** Reads dictionary definition files as XML, for callers that need more than key and text. */
public class Dictionaries {
	private static final Dictionaries INSTANCE = new Dictionaries();

	public static Dictionaries instance() {
		return INSTANCE;
	}

	/**
	 * A fresh parse of the definition file of an id ("lifeCycleCode" is lifeCycleCode.dic,
	 * "mpi.dic.x" is mpi/dic/x.dic), or null when there is none. A broken file gives an
	 * IllegalStateException.
	 */
	public Document getConfigDoc(String id) {
		URL url = DefineCache.find(id, DictionaryController.SUFFIX);
		if (url == null) {
			return null;
		}
		try {
			return DefineCache.read(url);
		} catch (ControllerException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
