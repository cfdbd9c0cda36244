/*
 * Text field type that indexes a type_value string only when its prefix equals the type code its
 * own field accepts, and stores just the value part.
 */
package com.dallavan.mpi.solr.custfieldtype;

import org.apache.lucene.index.IndexableField;
import org.apache.solr.schema.SchemaField;
import org.apache.solr.schema.TextField;

/**
 * 
 * @Description:根据索引和分析字段的情况来过滤字段
 */
public class CustTextFilterField extends TextField {

	/**
	 * 对索引字段做判断，若该字段接受的字符类型跟需要索引的字符类型不一样，则该字段不建立索引
	 */
	@Override
	public IndexableField createField(SchemaField field, Object v,
			float boost) {
		String externalVal = String.valueOf(v);
		int i = externalVal.indexOf("_");
		// Untagged values are indexed whole.
		if (i < 0) {
			return super.createField(field, externalVal, boost);
		}
		String type = externalVal.substring(0, i);
		String value = externalVal.substring(i + 1);
		String acceptType = AcceptType.getType(field.getName());
		if (acceptType != null && acceptType.equals(type)) {
			return super.createField(field, value, boost);
		}
		// Returning null creates no field, so "T_bob" indexes "bob" only in fields that accept T.
		return null;

	}

}
