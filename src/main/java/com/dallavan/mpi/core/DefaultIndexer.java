/*
 * Builds Solr documents from caller maps according to the target core's schema and writes them in
 * one batch. The single-map method wraps its map in a one-element list and delegates to the list
 * method. The list method gets the IndexSchema from the shared IndexSchemaContainer, so the
 * container must be set before indexing.
 */
package com.dallavan.mpi.core;

import com.dallavan.mpi.embadded.SolrException;
import com.dallavan.mpi.solr.Field;
import com.dallavan.mpi.solr.SolrWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;

import wl.zs.utils.Hanzi2PinyinTool;
import wl.zs.utils.TypeValueUtil;

/**
 * Default Indexer implement.
 */
public class DefaultIndexer implements IIndexer {
	private IndexSchemaContainer indexSchemaContainer;

	@Override
	public void index(Map<String, Object> params, SolrWrapper solrWrapper)
			throws MPIException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(1) {
			private static final long serialVersionUID = -6304042785469459508L;

			{
				add(params);
			}
		};
		index(list, solrWrapper);
	}

	@Override
	public void index(List<Map<String, Object>> params, SolrWrapper solrWrapper)
			throws MPIException {
		IndexSchema is = indexSchemaContainer.getIndexSchema(solrWrapper
				.getSolrCore());
		List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>(
				params.size());

		for (Map<String, Object> map : params) {
			Map<String, Object> data = new HashMap<String, Object>();
			for (SchemaField sf : is.getFields().values()) {

				String fieldName = sf.getName();
				if (fieldName.endsWith("_" + Field.Type.pinyin)) {
					// Strips "_" plus the pinyin type name from the field name: if that name is
					// "pinyin", "name_pinyin" reads input "name", and its value is stored as
					// pinyin joined with "|".
					String shortName = fieldName.substring(0, fieldName
							.length()
							- Field.Type.pinyin.toString().length() - 1);
					Object value = map.get(shortName);
					if (value != null) {
						data.put(fieldName, Hanzi2PinyinTool.getRawPinyinString(value.toString(), "|"));
					}
				}

				Object value = map.get(fieldName);
				// Missing or empty input values are left out of the document instead of being
				// written.
				if (value == null || "".equals(value))
					continue;

				String fieldType = sf.getType().getTypeName();
				// Date-typed fields not already holding a Date are cast to String and parsed by
				// TypeValueUtil.
				if ("date".equals(fieldType) && !(value instanceof Date)) {
					value = TypeValueUtil.getDateValue((String) value);
					data.put(fieldName, value);
				} else {
					data.put(fieldName, value);
				}
			}
			datas.add(data);
		}
		try {
			solrWrapper.updateDocuments(datas);
		} catch (SolrException e) {
			// Solr failures reach the caller wrapped as MPIException.
			throw new MPIException(e);
		}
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
	@Override
	public void setIndexSchemaContainer(
			IndexSchemaContainer indexSchemaContainer) {
		this.indexSchemaContainer = indexSchemaContainer;
	}
}
