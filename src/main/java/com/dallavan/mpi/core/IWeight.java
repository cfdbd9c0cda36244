package com.dallavan.mpi.core;

import com.dallavan.mpi.solr.Field;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * MPI 人员主索引疑似算法裁定接口
 * 
 */
public interface IWeight {

	/**
	 * 刷新配置
	 */
	public void refresh() throws ConfigFileParseException;

	/**
	 * 提供一个 字段迭代器
	 * 
	 * @return
	 */
	public Iterator<String> iterator();

	/**
	 * 通过字段ID获取字段
	 * 
	 * @param fieldId
	 * @return
	 */
	public Field getField(String fieldId);

	/**
	 * 获取某一组字段
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getGroups();

	/**
	 * 获取标准权重
	 * 
	 * @return
	 */
	public float getDatumn();

}
