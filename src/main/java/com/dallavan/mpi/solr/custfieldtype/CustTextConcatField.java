/*
 * Text field type that, at index time, tags an untagged value with the type code accepted by its
 * single copy source, giving the type_value form that CustTextFilterField splits.
 */
package com.dallavan.mpi.solr.custfieldtype;

import java.util.Map;

import org.apache.lucene.index.IndexableField;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;
import org.apache.solr.schema.TextField;

/**
 * 
 * @Description:根据复制字段的情况来生成不同的索引内容
 */
public class CustTextConcatField extends TextField {
	
	private IndexSchema schema;
	
	@Override
	protected void init(IndexSchema schema, Map<String, String> args) {
		super.init(schema, args);
		// Kept because createField needs the schema to look up copy sources.
		this.schema = schema;
	}
	
	/**
	 * 添加类别， 格式ID:39484_xxxxxx
	 */
	@Override
	public IndexableField createField(SchemaField field, Object v,
			float boost) {
		String externalVal = String.valueOf(v);
		int i=externalVal.indexOf("_");
		if(i<0){
			SchemaField[] sf=schema.getCopySources(field.getName());
			// Values with no copy source or several, like values that are already tagged, are
			// indexed unchanged.
			if(sf==null || sf.length!=1){
				return super.createField(field, externalVal, boost);
			}
			else{
				//只有一个复制字段的，根据复制字段名称获得该字段接受的字符类型
				String acceptType=AcceptType.getType(sf[0].getName());
				String value=acceptType + "_" + externalVal;
				return super.createField(field, value, boost);
			}
				
		}
		return super.createField(field, externalVal, boost);
		
	}

}
