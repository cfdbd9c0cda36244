/*
 * Lucene query type whose string form is null for every field.
 */
package com.dallavan.mpi.solr.search;

import org.apache.lucene.search.Query;

public class MPIQuery extends Query{

    @Override
    public String toString(String field) {
        return null;
    }

}
