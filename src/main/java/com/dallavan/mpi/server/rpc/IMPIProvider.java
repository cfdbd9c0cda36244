package com.dallavan.mpi.server.rpc;

import com.dallavan.mpi.server.MPIServiceException;

import ctd.util.annotation.RpcService;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * MPI服务<br/>
 * 主索引查询相关接口
 */
public interface IMPIProvider {
	
	/**
	 * 根据非姓名和身份证的其它字段结构获取，其它字段信息
	 * @param condition  MPI主表的字段属性，除了身份证和姓名两个字段外，其它有效字段
	 * @return 返回身份证信息
	 * @throws MPIServiceException
	 */
	@RpcService
	List<String> getMPIID(Map<String, Object> condition) throws MPIServiceException;
	
	/**
	 * 根据主索引ID获取带有生命周期状态的主索引信息
	 * @param mpiId 主索引ID
	 * @return 返回主索引信息
	 * @throws MPIServiceException
	 */
	@RpcService
	Map<String, Object> getMPIWithLifeCycle(String mpiId) throws MPIServiceException;
	
	/**
	 * 根据身份证号获取主索引ID
	 * @param idCard 身份证号
	 * @throws MPIServiceException
	 * @return 主索引ID
	 */
	@RpcService
	String getMPIID(String idCard) throws MPIServiceException;
	
	/**
	 * 根据就诊卡号获取主索引ID
	 * @param cardNo  就诊卡号
	 * @return 主索引ID
	 * @throws MPIServiceException
	 */
	@RpcService
	String getMPIIDByCardNo(String cardNo) throws MPIServiceException;
	
	/**
	 * 根据姓名和身份证编号获取身份证信息
	 * @param idCard 身份证编号
	 * @param personName 姓名
	 * @return 身份证信息
	 * @throws MPIServiceException
	 */
	@RpcService
	String getMPIID(String idCard, String personName) throws MPIServiceException;

	
	@RpcService
	String getMPIIDByCard(String cardNo, String cardTypeCode) throws MPIServiceException;
	
	/**
	 * 根据证件类型和证件号码获取主索引ID
	 * @param certificateNo 证件号码
	 * @param certificateTypeCode 证件类型
	 * @return 主索引ID
	 * @throws MPIServiceException
	 */
	@RpcService
	String getMPIIDByCertificate(String certificateNo, String certificateTypeCode) throws MPIServiceException;
	
	/**
	 * 根据来源标识和本地标识获取主索引ID
	 * @param localId 本地标识
	 * @param sourceId 来源标识
	 * @return 主索引ID
	 * @throws MPIServiceException
	 */
	@RpcService
	String getMPIIDByLocalInfo(String localId, String sourceId) throws MPIServiceException;
	
	/**
	 * 根据主索引ID获取主索引详细信息
	 * @param mpiId
	 * @return 返回主索引详细信息
	 * @throws MPIServiceException
	 */
	@RpcService
	Map<String, Object> getMPIDetail(String mpiId) throws MPIServiceException;
	
	/**
	 * 根据索引条件查询主索引详细信息列表
	 * @param condition
	 * @return 返回主索引详细信息列表
	 * @throws MPIServiceException
	 */
	@RpcService
	List<Map<String, Object>> getMPIDetail(Map<String, Object> condition) throws MPIServiceException;
	
	/**
	 * 多条件匹配查询主索引详细信息列表
	 * @param condition 根据指定的查询条件检索，多个条件之间使用“AND”关联
	 * @return 返回主索引详细信息列表
	 * @throws MPIServiceException
	 */
	@RpcService
	List<Map<String, Object>> getMPIDetailWithAND(Map<String, Object> condition) throws MPIServiceException;
	
	/**
	 * 根据主索引ID获取主索引信息,不获取详细信息
	 * @param mpiId 主索引ID
	 * @return 返回主索引详细信息
	 * @throws MPIServiceException
	 */
	@RpcService
	Map<String, Object> getMPI(String mpiId) throws MPIServiceException;
	
	/**
	 * 根据索引条件查询主索信息列表，不获取详细信息
	 * @param condition
	 * @return 返回主索引详细信息列表
	 * @throws MPIServiceException
	 */
	@RpcService
	List<Map<String, Object>> getMPI(Map<String, Object> condition) throws MPIServiceException;
	
	/**
	 * 根据索引条件查询主索信息列表，不获取详细信息
	 * 查询条件是带有 “模糊”、“权重”的查询
	 * @param condition
	 * @return 返回主索引详细信息列表
	 * @throws MPIServiceException
	 */
	@RpcService
	List<Map<String, Object>> getMPINonStrict(Map<String, Object> condition) throws MPIServiceException;
	
	/**
	 * 多条件匹配查询主索引详细信息列表
	 * 根据指定的查询条件检索，多个条件之间使用“AND”关联
	 * @param condition 
	 * @return 返回主索引信息列表
	 * @throws MPIServiceException
	 */
	@RpcService
	List<Map<String, Object>> getMPIWithAND(Map<String, Object> condition) throws MPIServiceException;
	
	/**
	 * 根据姓名和身份证编号检索主索引信息
	 * @param idCard 身份证编号
	 * @param personName 姓名
	 * @return 返回主索引信息
	 * @throws MPIServiceException
	 */
	@RpcService
	Map<String, Object> getMPI(String idCard, String personName) throws MPIServiceException;
	
	/**
	 * 根据卡类型和卡号码检索主索引信息
	 * @param cardNo 卡号码
	 * @param cardTypeCode 卡类型
	 * @return 返回主索引信息
	 * @throws MPIServiceException
	 */
	@RpcService
	Map<String, Object> getMPIByCard(String cardNo, String cardTypeCode) throws MPIServiceException;
	
	/**
	 * 根据证件类型和证件号码检索主索引信息
	 * @param certificateNo 证件号码
	 * @param certificateTypeCode 证件类型
	 * @return 返回主索引信息
	 * @throws MPIServiceException
	 */
	@RpcService
	Map<String, Object> getMPIByCertificate(String certificateNo, String certificateTypeCode) throws MPIServiceException;
	
	/**
	 * 根据来源标识和本地标识检索主索引信息
	 * @param localId 本地标识
	 * @param sourceId 来源标识
	 * @return 返回主索引信息
	 * @throws MPIServiceException
	 */
	@RpcService
	Map<String, Object> getMPIByLocalInfo(String localId, String sourceId) throws MPIServiceException;
	
	/**
	 * 获取带有各个状态的主索引列表
	 * @param mpiId
	 * @return 返回带有各个状态的主索引列表
	 * @throws MPIServiceException
	 */
	@RpcService
	Map<String, Object> getMPIDetailWithLifeCycle(String mpiId) throws MPIServiceException;
	
	/**
	 * 获取主索引分页列表信息
	 * @param fl 返回的字段
	 * @param q 查询语句
	 * @param sort 排序
	 * @param start 起始行
	 * @param rows 条数
	 * @return 返回主索引分页列表
	 * @throws MPIServiceException
	 */
	@RpcService
	Map<String, Object> getMPIList(String fl, String q, String sort, int start, int rows) throws MPIServiceException;
	
	/**
	 * 获取主索引的照片访问URL路径
	 * @param mpiId 主索引编号
	 * @return 获取主索引的照片访问URL路径
	 * @throws MPIServiceException
	 */
	@RpcService
	String getPhotosUrl(String mpiId) throws MPIServiceException;
	
	/**
	 * 根据查询条件获取照片信息
	 * @param condition 查询条件
	 * @return 返回照片结构体
	 * @throws MPIServiceException
	 */
	@RpcService
	Map<String, Object> getPhotos(Map<String, Object> condition) throws MPIServiceException;
	
	/**
	 *  根据主索引ID获取地址列表
	 * @param mpiId 主索引ID
	 * @return 返回地址列表
	 * @throws MPIServiceException
	 */
	@RpcService
	List<Map<String, Object>> getAddresses(String mpiId) throws MPIServiceException;
	
	/**
	 * 根据主索引ID获取卡信息列表
	 * @param mpiId 主索引ID
	 * @return 返回卡信息列表
	 * @throws MPIServiceException
	 */
	@RpcService
	List<Map<String, Object>> getCards(String mpiId) throws MPIServiceException;
	
	/**
	 * 根据主索引ID获取证件列表
	 * @param mpiId 主索引ID
	 * @return 返回证件列表信息
	 * @throws MPIServiceException
	 */
	@RpcService
	List<Map<String, Object>> getCertificates(String mpiId) throws MPIServiceException;
	
	/**
	 * 根据主索引ID获取联系人列表
	 * @param mpiId 主索引ID
	 * @return 返回联系人列表 
	 * @throws MPIServiceException
	 */
	@RpcService
	List<Map<String, Object>> getContacts(String mpiId) throws MPIServiceException;
	
	/**
	 * 根据主索引ID获取联系方式列表
	 * @param mpiId 主索引ID
	 * @return 联系方式列表 
	 * @throws MPIServiceException
	 */
	@RpcService
	List<Map<String, Object>> getContactWays(String mpiId) throws MPIServiceException;
	
	/**
	 * 根据主索引ID获取本地标识列表
	 * @param mpiId 主索引ID
	 * @return 返回本地标识列表 
	 * @throws MPIServiceException
	 */
	@RpcService
	List<Map<String, Object>> getLocalInfos(String mpiId) throws MPIServiceException;
	
	/**
	 * 根据当前主索引的服务请求，获取父级主索引详细信息列表
	 * @param condition 查询条件
	 * @return 父级主索引详细信息列表 
	 * @throws MPIServiceException
	 */
	@RpcService
	List<Map<String, Object>> getParentMPI(Map<String, Object> condition) throws MPIServiceException;
	
	/**
	 * 根据当前主索引的服务请求，获取父级主索引ID列表，不获取详细信息
	 * @param condition 查询条件
	 * @return 父级主索引ID列表
	 * @throws MPIServiceException
	 */
	@RpcService
	List<String> getParentMPIID(Map<String, Object> condition) throws MPIServiceException;
	
	/**
	 * 根据当前主索引的服务请求，获取父级主索引详细信息列表
	 * @param condition 查询条件
	 * @return 父级主索引详细信息列表 
	 * @throws MPIServiceException
	 */
	@RpcService
	List<Map<String, Object>> getParentMPIDetail(Map<String, Object> condition) throws MPIServiceException;
	
	/**
	 * 根据服务请求限制，检索主索引更新列表
	 * @param startTime 开始时间
	 * @param endTime 结束时间
	 * @param start 起始行
	 * @param rows 条数
	 * @return 返回主索引更新列表 
	 * @throws MPIServiceException
	 */
	@RpcService
	Map<String, Object> findUpdateLog(Date startTime, Date endTime, int start, int rows) throws MPIServiceException;
	
	/**
	 * 根据服务请求限制，检索主索引合并列表
	 * @param startTime 开始时间
	 * @param endTime 结束时间
	 * @param start 起始行
	 * @param rows 条数
	 * @return 返回主索引合并列表
	 * @throws MPIServiceException
	 */
	@RpcService
	Map<String, Object> findMergeLog(Date startTime, Date endTime, int start, int rows) throws MPIServiceException;


	
}
