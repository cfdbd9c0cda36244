/*
 * Checks how MPISolrQuery.initQueryContext turns a nested list condition, a sort string and the
 * MPI_DemographicInfo schema into a QueryContext, whose query string, field list and sort clauses
 * feed a Solr query. Each condition list starts with its operator, with "$" marking a field and
 * "s" a string value.
 */
package com.dallavan.mpi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.junit.Test;

import ctd.schema.Schema;
import ctd.schema.SchemaController;
import ctd.util.context.Context;

/** A list page's condition, fields and sort turned into a Solr query. */
public class MPISolrQueryTest {

	private static List<Object> x(Object... e) {
		return Arrays.asList(e);
	}

	private static QueryContext query(List<Object> cnd, String sort) {
		Schema sc = SchemaController.instance().getSchema("mpi.schema.MPI_DemographicInfo");
		return MPISolrQuery.initQueryContext(sc, cnd, null, sort, new Context());
	}

	@Test
	public void conditionRenderedAsSolrQuery() {
		// Traced: eq gives sexCode:1; like turns a trailing % into *; the "a." alias is dropped;
		// the 15-digit ID prefix is widened to its 18-digit form; and the nested or is put in
		// parentheses.
		List<Object> cnd = x("and", x("eq", x("$", "sexCode"), x("s", "1")),
				x("or", x("like", x("$", "a.personName"), x("s", "张%")),
						x("like", x("$", "idCard"), x("s", "330102800101001%"))));
		QueryContext qc = query(cnd, "a.createTime desc,personName");
		assertEquals("sexCode:1 AND (personName:张* OR idCard:330102198001010018*)", qc.buildQueryString());
		// Commas are added at both ends, so mpiId matches only as a whole field name.
		assertTrue(("," + qc.buildQueryField() + ",").contains(",mpiId,"));
		// The "a." alias is stripped in sorting too, and personName with no direction sorts
		// ascending.
		List<SolrQuery.SortClause> sorts = qc.buildSortString();
		assertEquals(2, sorts.size());
		assertEquals("createTime", sorts.get(0).getItem());
		assertEquals(SolrQuery.ORDER.desc, sorts.get(0).getOrder());
		assertEquals(SolrQuery.ORDER.asc, sorts.get(1).getOrder());
		// No condition and no sort give an empty query string.
		assertEquals("", query(null, null).buildQueryString());
	}

	@Test
	public void unreadableDateRefused() {
		try {
			// A date comparison whose value cannot be read with the given pattern throws
			// IllegalArgumentException when the query string is built.
			query(x("ge", x("$", "str(createTime,'yyyy-MM-dd HH:mm:ss')"), x("s", "yesterday")), null).buildQueryString();
			fail();
		} catch (IllegalArgumentException e) {
			// refused
		}
	}
}
