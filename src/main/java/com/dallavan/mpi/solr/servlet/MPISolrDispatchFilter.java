/*
 * Dispatch filter that swaps in a prepared index at startup. It starts Solr once to learn each
 * core's index directory and shuts it down. It replaces the "index" directory with any sibling
 * "index_temp" directory, then starts Solr again on the result.
 */
package com.dallavan.mpi.solr.servlet;

import com.dallavan.mpi.util.MPIFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.apache.solr.core.SolrCore;
import org.apache.solr.servlet.SolrDispatchFilter;

public class MPISolrDispatchFilter extends SolrDispatchFilter{
    @Override
    public void init(FilterConfig config) throws ServletException {
        super.init(config);
        Collection<String> coreNames = cores.getCoreNames();
        List<File> indexDirs = new ArrayList<File>();
        for(String coreName:coreNames){
            // getCore hands out a reference to the core, which is released by the close call after
            // the path has been read.
            SolrCore solrCore = cores.getCore(coreName);
            File indexDir;
            try {
                indexDir = new File(solrCore.getDirectoryFactory().normalize(solrCore.getIndexDir()));
                indexDirs.add(indexDir);
                solrCore.close();
            } catch (IOException e) {
                // A core whose index path cannot be resolved is left out of the list, so its
                // directory is never swapped.
                e.printStackTrace();
            }
        }
        // Shuts down the cores from the first start before any directory is renamed.
        destroy();
        
        for(File file :indexDirs){
            // The prepared index is looked for next to the live index, under the same parent
            // directory.
            File index_temp = new File(file.getParent(),"index_temp");
            if(index_temp.exists()){
                // The old "index" directory is moved aside first, because the rename onto an existing
                // directory would not take place; it is deleted only once the rename has taken place,
                // and else put back.
                File indexOldFile = new File(index_temp.getParentFile(),"index_old");
                File indexNewFile = new File(index_temp.getParentFile(),"index");
                indexNewFile.renameTo(indexOldFile);
                if (index_temp.renameTo(indexNewFile)) {
                    MPIFileUtils.deleteAll(indexOldFile);
                } else {
                    indexOldFile.renameTo(indexNewFile);
                }
            }
        }
        // The second start opens the cores on the swapped directories.
        super.init(config);
    }
}
