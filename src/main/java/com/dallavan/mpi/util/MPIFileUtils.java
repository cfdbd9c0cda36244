package com.dallavan.mpi.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Folder copy and delete, for index restore.
 */
public class MPIFileUtils {

	/**
	 * Copies src into dst: a folder's contents go into the folder dst (created when missing), and
	 * files of the same name are replaced.
	 */
	public static void copyAll(File src, File dst) throws IOException {
		if (src.isDirectory()) {
			if (!dst.isDirectory() && !dst.mkdirs()) {
				throw new IOException("Cannot create folder " + dst);
			}
			File[] children = src.listFiles();
			if (children == null) {
				throw new IOException("Cannot list folder " + src);
			}
			for (File child : children) {
				copyAll(child, new File(dst, child.getName()));
			}
		} else {
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.COPY_ATTRIBUTES);
		}
	}

	/**
	 * Deletes a file, or a folder with everything in it; a missing file is no error. Links are
	 * deleted, not followed.
	 */
	public static void deleteAll(File file) {
		if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteAll(child);
				}
			}
		}
		file.delete();
	}
}
