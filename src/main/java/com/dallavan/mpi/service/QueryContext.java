package com.dallavan.mpi.service;

import com.dallavan.mpi.exp.CExpRunner;

import ctd.schema.Schema;
import ctd.schema.SchemaItem;
import ctd.util.exp.ExpException;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;

/**
 * A list page's query on a Solr core: the condition expression, the schema whose items are
 * returned and the sort, each turned into the form SolrQuery takes. Made by MPISolrQuery.
 */
public class QueryContext {

	private final Schema schema;

	private final List<Object> cnd;

	private final String sortInfo;

	QueryContext(Schema schema, List<Object> cnd, String sortInfo) {
		this.schema = schema;
		this.cnd = cnd;
		this.sortInfo = sortInfo;
	}

	/**
	 * The condition rendered as Solr query text by the exp.solr expressions, e.g.
	 * ["eq", ["$","sexCode"], ["s","1"]] gives "sexCode:1"; "" without a condition.
	 *
	 * @throws IllegalArgumentException when the condition cannot be rendered
	 */
	public String buildQueryString() {
		if (cnd == null || cnd.isEmpty()) {
			return "";
		}
		try {
			return CExpRunner.toString(cnd);
		} catch (ExpException e) {
			throw new IllegalArgumentException("Invalid query condition: " + cnd, e);
		}
	}

	/** The stored items of the schema, joined by ",", as the field list; "*" when it has none. */
	public String buildQueryField() {
		StringBuilder sb = new StringBuilder();
		for (SchemaItem item : schema.getItems()) {
			if (!item.isVirtual()) {
				sb.append(sb.length() > 0 ? "," : "").append(item.getId());
			}
		}
		return sb.length() > 0 ? sb.toString() : "*";
	}

	/**
	 * The sort info ("a.createTime desc,personName") as sort clauses: an alias prefix such as "a."
	 * is dropped and a field without asc or desc sorts ascending.
	 */
	public List<SolrQuery.SortClause> buildSortString() {
		List<SolrQuery.SortClause> sorts = new ArrayList<SolrQuery.SortClause>();
		if (sortInfo == null) {
			return sorts;
		}
		for (String part : sortInfo.split(",")) {
			String[] words = part.trim().split("\\s+");
			String field = words[0];
			if (field.length() == 0) {
				continue;
			}
			int dot = field.indexOf('.');
			if (dot > 0) {
				field = field.substring(dot + 1);
			}
			boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
			sorts.add(new SolrQuery.SortClause(field, desc ? SolrQuery.ORDER.desc : SolrQuery.ORDER.asc));
		}
		return sorts;
	}
}
