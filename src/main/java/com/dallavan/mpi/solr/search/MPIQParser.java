/*
 * Query-parser plugin that parses the request string with MPIQueryParser. It takes the default
 * field from the "df" parameter, else from the schema's default search field, and the default
 * operator from "q.op".
 */
package com.dallavan.mpi.solr.search;

import org.apache.lucene.search.Query;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.parser.QueryParser;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.SolrQueryParser;
import org.apache.solr.search.SyntaxError;

public class MPIQParser extends QParser{
    
    public MPIQParser(String qStr, SolrParams localParams,
            SolrParams params, SolrQueryRequest req) {
        super(qStr, localParams, params, req);
    }

    @Override
    public Query parse() throws SyntaxError {
        String qstr = getString();
        String defaultField = getParam("df");
        if (defaultField == null) {
          defaultField = getReq().getSchema().getDefaultSearchFieldName();
        }
        SolrQueryParser mpiQueryParser = new MPIQueryParser(this, defaultField);
        String opParam = getParam("q.op");
        if (opParam != null) {
          // Any value other than exactly "AND" selects OR, so a lowercase "and" gives OR.
          mpiQueryParser.setDefaultOperator("AND".equals(opParam) ? QueryParser.Operator.AND : QueryParser.Operator.OR);
        } else {
          // OR is set only when the parser has no default operator.
          if (mpiQueryParser.getDefaultOperator() == null) mpiQueryParser.setDefaultOperator(QueryParser.Operator.OR);
        }
        return mpiQueryParser.parse(qstr);
    }

}
