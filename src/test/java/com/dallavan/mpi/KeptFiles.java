package com.dallavan.mpi;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.springframework.core.io.ClassPathResource;

/**
 * A rule that keeps the bytes of classpath files which the program rewrites at run time, and
 * writes them back after each test.
 */
public class KeptFiles extends ExternalResource {

	private final String[] paths;
	private final Map<File, byte[]> saved = new LinkedHashMap<File, byte[]>();

	public KeptFiles(String... paths) {
		this.paths = paths;
	}

	@Override
	protected void before() throws Throwable {
		for (String path : paths) {
			File file = new ClassPathResource(path).getFile();
			saved.put(file, Files.readAllBytes(file.toPath()));
		}
	}

	@Override
	protected void after() {
		try {
			Thread.sleep(5); // definitions are reread when their time stamp (ms) moves
			for (Map.Entry<File, byte[]> e : saved.entrySet()) {
				Files.write(e.getKey().toPath(), e.getValue());
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The kept file at path, as the program reads it. */
	public File file(String path) throws Exception {
		return new ClassPathResource(path).getFile();
	}
}
