/*
 * String codes for record operations: create, update, remove and reocver are the digits 0 to 3.
 */
package com.dallavan.mpi.dic;

public class OpSign {
	//新增
	public final static String create = "0";
	//修改
	public final static String update = "1";
	//删除
	public final static String remove = "2";
	//恢复
	public final static String reocver = "3";
}
