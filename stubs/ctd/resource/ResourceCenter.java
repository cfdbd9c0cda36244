/* Stand-in for the absent framework ctd.*: resource loading over Spring's resource loader, written from this project's callers. */
package ctd.resource;

import java.io.File;
import java.io.IOException;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.StringUtils;

/**
 * Loads resources such as load("classpath:", "mpi/needBackup.xml"). The result is never null;
 * a missing resource shows up when it is read.
 */
public class ResourceCenter {

	private static final ResourceLoader loader = new DefaultResourceLoader();

	/** The flag is accepted for the callers' signature; every call resolves the resource afresh. */
	public static Resource load(String prefix, String path, boolean flag) {
		return loader.getResource(prefix == null ? path : prefix + path);
	}

	public static Resource load(String prefix, String path) {
		return load(prefix, path, false);
	}

	/**
	 * Absolute file path of a classpath-relative path (backslashes allowed): the existing file,
	 * or the place it would take under the classpath root.
	 */
	public static String getAbstractClassPath(String path) {
		String p = StringUtils.cleanPath(path);
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		try {
			Resource r = new ClassPathResource(p);
			if (r.exists()) {
				return r.getFile().getAbsolutePath();
			}
		} catch (IOException e) {
			// not a plain file, e.g. inside a jar: fall back to the classpath root
		}
		try {
			return new File(new ClassPathResource("").getFile(), p).getAbsolutePath();
		} catch (IOException e) {
			throw new IllegalStateException("classpath root is not a directory: " + e.getMessage(), e);
		}
	}
}
