package com.dallavan.mpi.service;

import com.dallavan.mpi.exp.CExpRunner;
import com.dallavan.mpi.exp.solr.CAND;
import com.dallavan.mpi.exp.solr.CEQ;
import com.dallavan.mpi.exp.solr.CGE;
import com.dallavan.mpi.exp.solr.CISNULL;
import com.dallavan.mpi.exp.solr.CLE;
import com.dallavan.mpi.exp.solr.CLIKE;
import com.dallavan.mpi.exp.solr.CNE;
import com.dallavan.mpi.exp.solr.COR;
import com.dallavan.mpi.exp.solr.CREF;
import com.dallavan.mpi.exp.solr.CSTR;

import ctd.schema.Schema;
import ctd.util.context.Context;

import java.util.List;

/**
 * Turns a list page's request (schema, condition expression, sort) into a Solr query, rendering
 * the condition through CExpRunner with the exp.solr expressions, which it registers.
 */
public class MPISolrQuery {

	static {
		CExpRunner.register("and", new CAND());
		CExpRunner.register("or", new COR());
		CExpRunner.register("eq", new CEQ());
		CExpRunner.register("ne", new CNE());
		CExpRunner.register("ge", new CGE());
		CExpRunner.register("le", new CLE());
		CExpRunner.register("like", new CLIKE());
		CExpRunner.register("isNull", new CISNULL());
		CExpRunner.register("$", new CREF());
		CExpRunner.register("s", new CSTR());
		CExpRunner.register("d", new CSTR());
	}

	/**
	 * The query of a list page on schema's Solr core. cnd is one expression such as
	 * ["and", c1, c2] (null for none); sortInfo as Schema.getSortInfo gives it. queryCndsType and
	 * ctx are not needed to build the query: "%name" references read the current context.
	 */
	public static QueryContext initQueryContext(Schema schema, List<Object> cnd, String queryCndsType,
			String sortInfo, Context ctx) {
		return new QueryContext(schema, cnd, sortInfo);
	}
}
