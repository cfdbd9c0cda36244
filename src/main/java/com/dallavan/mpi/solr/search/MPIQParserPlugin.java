/*
 * Registers a Solr query parser plugin that builds a new MPIQParser from each query string, its
 * local and request parameters, and the request.
 */
package com.dallavan.mpi.solr.search;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QParserPlugin;

public class MPIQParserPlugin extends QParserPlugin {

    /**
     * Configuration arguments are ignored, so the plugin needs no setup before createParser is
     * called.
     */
    public void init(NamedList args) {
    }

    public QParser createParser(String qStr, SolrParams localParams, SolrParams params, SolrQueryRequest req) {
        // A new parser is made on each call, and the plugin itself keeps no state.
        return new MPIQParser(qStr,localParams,params,req);
    }

}
