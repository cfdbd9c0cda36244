package com.dallavan.mpi.util;

import java.io.File;
import java.nio.file.Files;

/**
 * Folder delete, for index restore.
 */
public class MPIFileUtils {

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
