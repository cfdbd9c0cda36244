/*
 * Queries a Solr core, then rescores and filters the hits. The core's field names and type names
 * are passed into the request. The requested field list is widened so that scores and delay fields
 * come back. In strict mode only hits reaching the request's datum are kept. The schema comes from
 * the shared IndexSchemaContainer, which must be set first.
 */
package com.dallavan.mpi.core;

import com.dallavan.mpi.embadded.SolrException;
import com.dallavan.mpi.solr.Field;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.SolrResponse;
import com.dallavan.mpi.solr.SolrWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.solr.schema.IndexSchema;

/**
 * Default Matcher implement.
 */
public class DefaultMatcher implements IMatcher {
	private IndexSchemaContainer indexSchemaContainer;

	@Override
	public List<Map<String, Object>> match(MPIRequest qp,
			SolrWrapper solrWrapper) throws MPIException {
		IndexSchema is = indexSchemaContainer.getIndexSchema(solrWrapper
				.getSolrCore());
		qp.setIndexSchema(is.getFields().values().stream().collect(java.util.stream.Collectors.toMap(f -> f.getName(), f -> f.getType().getTypeName())));
		Map<String, Field> delayFields = qp.getDelayFields();
		// add retrieve all fields
		List<String> delayAddFields = new ArrayList<String>();
		// A field list of at most one character is treated as none requested, so all fields are
		// fetched. Otherwise delay fields missing from the list are added and remembered so they
		// can be stripped later.
		if (qp.getFields().length() <= 1)
			qp.addField("*");
		else {
			for (String key : delayFields.keySet()) {
				if (!qp.getFieldList().contains(key)) {
					qp.addField(key);
					delayAddFields.add(key);
				}
			}
		}
		// Score is always requested because the rescoring below reads it.
		if (!qp.getFields().contains("score"))
			qp.addField("score");
		SolrResponse response;
		try {
			response = solrWrapper.getDocument(qp);
		} catch (SolrException e) {
			throw new MPIException(e);
		}
		List<Map<String, Object>> list = response == null ? new ArrayList<Map<String, Object>>()
				: response.getRecords();
		List<Map<String, Object>> res = new ArrayList<Map<String, Object>>(
				list.size());
		for (Map<String, Object> map : list) {
			Float score = (Float) map.get("score");
			if (!delayFields.isEmpty()) {
				for (Field f : delayFields.values()) {
					String fName = f.getName();
					// A delay field adds its string weight when the stored value equals the query
					// argument; a record without a stored value gets nothing.
					if (map.get(fName) != null && map.get(fName).equals(qp.getQueryArgs().get(fName)))
						score += f.getWeight(Field.Type.string);
					// Delay fields fetched only for rescoring are removed, so the caller sees just
					// the fields it asked for.
					if (delayAddFields.contains(fName))
						map.remove(fName);
				}
			}
			// Example: score 3.0 plus delay weight 2.0 against datum 4.5 gives 5.0, so strict mode
			// keeps the hit; non-strict keeps every hit.
			if ((qp.isStrict() && score >= qp.getWeight().getDatumn())
					|| !qp.isStrict()) {
				res.add(map);
			}
		}

		return res;
	}

	/**
	 * @return the indexSchemaContainer
	 */
	public IndexSchemaContainer getIndexSchemaContainer() {
		return indexSchemaContainer;
	}

	/**
	 * @param indexSchemaContainer
	 *            the indexSchemaContainer to set
	 */
	public void setIndexSchemaContainer(
			IndexSchemaContainer indexSchemaContainer) {
		this.indexSchemaContainer = indexSchemaContainer;
	}

}
