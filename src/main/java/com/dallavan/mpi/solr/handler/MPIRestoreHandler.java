/*
 * Serves a Solr request handler that works on the core's data directory, the parent of its index
 * directory, and chooses its action from the "command" parameter. "backupfiles" lists the data
 * directory's snapshot folders with their name, modified time and absolute path. "restore" copies
 * the named entry into an index_temp folder beside the index through the recursive doRestore. A
 * request without a command answers OK with a message and touches no files.
 */
package com.dallavan.mpi.solr.handler;

import com.dallavan.mpi.util.MPIFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.core.SolrCore;
import org.apache.solr.handler.RequestHandlerBase;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.util.plugin.SolrCoreAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPIRestoreHandler extends RequestHandlerBase implements
		SolrCoreAware {
	Logger logger = LoggerFactory.getLogger(MPIRestoreHandler.class);

	public MPIRestoreHandler() {
		super();
	}

	public void handleRequestBody(SolrQueryRequest req, SolrQueryResponse rsp)
			throws Exception {
		// Caching is turned off so a client cannot be served an old snapshot listing after the
		// directory has changed.
		rsp.setHttpCaching(false);
		final SolrParams solrParams = req.getParams();
		String command = solrParams.get("command");
		if (command == null) {
			rsp.add("status", "OK");
			rsp.add("message", "No command");
			return;
		}

		SolrCore core = req.getCore();
		// The path is normalized before it is wrapped in a File, and its parent is the data
		// directory where the snapshot folders sit beside the index.
		File indexDir = new File(core.getDirectoryFactory().normalize(
				core.getIndexDir()));
		File dataDir = indexDir.getParentFile();
		// The two command branches are separate ifs. An unknown command falls through both and
		// returns a response with nothing added.
		if (command.equals("backupfiles")) {
			File[] files = dataDir.listFiles();
			List<Map<String, Object>> fileList = new ArrayList<Map<String, Object>>();
			for (File file : files) {
				// Only directories whose name starts with "snapshot" are listed, so plain files
				// and folders such as index or index_temp are left out.
				if (file.isDirectory()
						&& file.getName().startsWith("snapshot")) {
					Map<String, Object> fileInfo = new HashMap<String, Object>();
					fileInfo.put("fileName", file.getName());
					// The time uses the JVM default zone and keeps milliseconds, in the form
					// yyyy-MM-dd HH:mm:ss.SSS.
					fileInfo.put(
							"lastModified",
							new SimpleDateFormat("yyyy-MM-dd"
									.concat(" HH:mm:ss.SSS")).format(file
									.lastModified()));
					fileInfo.put("absPath", file.getAbsolutePath());
					fileList.add(fileInfo);
				}
			}
			rsp.add("backupfiles", fileList);
			rsp.add("status", "OK");
		}

		if(command.equals("restore")){
			String fileName = solrParams.get("fileName");
			// index_temp is created in the data directory itself, so the loop below can also meet
			// it, though it is copied only when fileName names it.
			File indexTemp = new File(indexDir.getParent(),"index_temp");
			for (File file : dataDir.listFiles()) {
				// The name must match exactly. A missing or unmatched fileName copies nothing, and
				// the response below still reports OK.
				if(!file.getName().equals(fileName)){
					continue;
				}
				if(!indexTemp.exists()){
					indexTemp.mkdirs();
				}
				// The snapshot alone: with the live index copied in too, its newer segments file
				// would be the one opened, and the restore would change nothing. A failed copy
				// removes the incomplete index_temp and answers the error.
				try {
					doRestore(indexTemp,file);
				} catch (IOException e) {
					MPIFileUtils.deleteAll(indexTemp);
					throw e;
				}
				// Names within one directory are unique, so at most one entry is restored.
				break;
			}
			rsp.add("status","OK");
			return;
		}
		
	}

	 /**
	  * Recursively mirrors a file or directory tree into target, creating directories as needed. An
	  * IOException is printed and thrown on.
	  */
	 private void doRestore(File target, File file) throws IOException {
	        try {
	            if (file.isFile()) {
	                if (!target.exists()) {
	                	// FileOutputStream truncates an existing target, so a restored file
	                	// replaces any earlier contents rather than being appended to.
	                	target.createNewFile();
	                }
	                try (FileInputStream fis = new FileInputStream(file);
	                		FileOutputStream fos = new FileOutputStream(target)) {
	                    // The file is copied in 8192-byte chunks until read reports end of stream.
	                    byte[] b = new byte[8192];
	                    for (int n; (n = fis.read(b)) > 0; ) {
	                        fos.write(b, 0, n);
	                    }
	                    fos.flush();
	                }
	            }
	            // A path that is neither a file nor a directory, such as one that no longer
	            // exists, copies nothing and returns without error.
	            if (file.isDirectory()) {
	                File[] files = file.listFiles();
	                if (!target.exists()) {
	                	target.mkdirs();
	                }
	                for (File child : files) {
	                    // Each child keeps its own name under target, so a source a/b lands at
	                    // target/b and the tree shape is mirrored.
	                    File childTarget = new File(target, child.getName());
	                    doRestore(childTarget, child);
	                }
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	            throw e;
	        }
	    }


	/**
	 * SolrCoreAware requires this callback, and nothing is set up when the core loads.
	 */
	public void inform(SolrCore core) {

	}

	@Override
	public String getDescription() {
		return MPIRestoreHandler.class.getName().concat(
				" provides restore of index");
	}

	@Override
	public String getSource() {
		return this.getClass().getName();
	}

}
