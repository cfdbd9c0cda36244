/* Stand-in for the absent framework ctd.*: classpath lookup, parsing and caching of definition files (.sc, .dic), written from this project's callers. */
package ctd.dictionary.support;

import ctd.controller.exception.ControllerException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * Cache of definitions built from classpath XML files named by their ids: id "mpi.dic.stopCards"
 * with suffix ".dic" is the file mpi/dic/stopCards.dic. An entry is rebuilt when its file
 * changes on disk (the project rewrites some definitions in place) or when reloaded.
 */
public abstract class DefineCache<T> {
	private static final Pattern ID = Pattern.compile("[\\w$-]+(\\.[\\w$-]+)*");

	private final String suffix;
	private final ConcurrentHashMap<String, Entry<T>> cache = new ConcurrentHashMap<String, Entry<T>>();

	protected DefineCache(String suffix) {
		this.suffix = suffix;
	}

	/** Builds the definition from its parsed file. */
	protected abstract T build(String id, Document doc) throws ControllerException;

	/** The cached definition, rebuilt if its file changed; null when the id has no file. */
	public T get(String id) throws ControllerException {
		Entry<T> e = id == null ? null : cache.get(id);
		if (e != null && e.stamp == lastModified(e.url)) {
			return e.value;
		}
		return load(id);
	}

	/** Rereads the file of an id and replaces the cached definition; null when it has no file. */
	public T load(String id) throws ControllerException {
		URL url = find(id, suffix);
		if (url == null) {
			if (id != null) {
				cache.remove(id);
			}
			return null;
		}
		long stamp = lastModified(url);
		T value = build(id, read(url));
		cache.put(id, new Entry<T>(value, url, stamp));
		return value;
	}

	/** Class loader that resources and configured classes come from. */
	public static ClassLoader loader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl != null ? cl : DefineCache.class.getClassLoader();
	}

	/** Classpath URL of the file of an id, or null when the id is malformed or has no file. */
	public static URL find(String id, String suffix) {
		if (id == null || !ID.matcher(id).matches()) {
			return null;
		}
		return loader().getResource(id.replace('.', '/') + suffix);
	}

	/** Parses a definition file, bypassing URL caches so that rewritten files are seen. */
	public static Document read(URL url) throws ControllerException {
		try {
			SAXReader reader = new SAXReader();
			File f = toFile(url);
			if (f != null) {
				return reader.read(f);
			}
			URLConnection c = url.openConnection();
			c.setUseCaches(false);
			InputStream in = c.getInputStream();
			try {
				return reader.read(in, url.toExternalForm());
			} finally {
				in.close();
			}
		} catch (DocumentException e) {
			throw new ControllerException("Parse [" + url + "] failed: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new ControllerException("Read [" + url + "] failed: " + e.getMessage(), e);
		}
	}

	private static long lastModified(URL url) {
		File f = toFile(url);
		return f == null ? 0L : f.lastModified();
	}

	private static File toFile(URL url) {
		if (!"file".equals(url.getProtocol())) {
			return null;
		}
		try {
			return new File(url.toURI());
		} catch (URISyntaxException e) {
			return new File(url.getPath());
		} catch (IllegalArgumentException e) {
			return new File(url.getPath());
		}
	}

	private static class Entry<T> {
		final T value;
		final URL url;
		final long stamp;

		Entry(T value, URL url, long stamp) {
			this.value = value;
			this.url = url;
			this.stamp = stamp;
		}
	}
}
