/*
 * Looks up, through MPIUtil, the type code that a field accepts, by field name.
 */
package com.dallavan.mpi.solr.custfieldtype;

import com.dallavan.mpi.util.MPIUtil;

/**
 * 
 * @Description:根据目标字段名称获取可接受的源字段类型
 */
public class AcceptType {
	
	public static String getType(String name){
		return MPIUtil.getDefaultTypeCode(name);
	}

}
