/*
 * SolrQueryParser subclass built by MPIQParser; its only override passes getFieldQuery unchanged
 * to the parent, so parsing follows SolrQueryParser exactly.
 */
package com.dallavan.mpi.solr.search;

import org.apache.lucene.search.Query;
import org.apache.solr.search.QParser;
import org.apache.solr.search.SolrQueryParser;
import org.apache.solr.search.SyntaxError;

public class MPIQueryParser extends SolrQueryParser{

    public MPIQueryParser(QParser parser, String defaultField) {
        super(parser, defaultField);
    }
    
    @Override
    public Query getFieldQuery(String field, String queryText, boolean quoted) throws SyntaxError{
        return super.getFieldQuery(field, queryText, quoted);
    }

}
