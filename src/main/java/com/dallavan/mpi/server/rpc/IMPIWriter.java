package com.dallavan.mpi.server.rpc;

import com.dallavan.mpi.server.MPIServiceException;

import ctd.util.annotation.RpcService;

import java.util.List;
import java.util.Map;

/**
 * MPI信息写入接口服务
 */
public interface IMPIWriter {
	
	/**
	 * 提交身份证信息
	 * @param data	包括身份证对应的地址，照片，以及其它相关的信息
	 * @return	返回身份证与提交的信息参数中关联的ID信息
	 * @throws MPIServiceException
	 */
	@RpcService
	Map<String, Object> submitMPI(Map<String, Object> data) throws MPIServiceException;
	
	/**
	 * 批量提交身份证信息
	 * @param mpis	身份证信息集合，包括身份证对应的地址，照片，以及其它相关的信息
	 * @param batch 批量处理标志
	 * @return
	 * @throws MPIServiceException
	 */
	@RpcService
	Map<String, Object> batchSubmitMPI(List<Map<String, Object>> mpis, boolean batch) throws MPIServiceException;
	
	/**
	 * 更新身份证信息
	 * @param param	包括身份证对应的地址，照片，以及其它相关的信息
	 * @throws MPIServiceException
	 */
	@RpcService
	Map<String, Object> updateMPI(Map<String, Object> param) throws MPIServiceException;
	
	/**
	 * 死亡身份信息
	 * @param mpiId 标识ID
	 * @throws MPIServiceException
	 */
	@RpcService
	void deathMPI(String mpiId) throws MPIServiceException;
	
	/**
	 * UnDeath条件的字段参数，发送身份证的死亡信息。<br/>
	 * 取消死亡操作.
	 * UnDeath条件的字段参数包括条件字段信息;@see MPI字段描述信息之[查询条件]
	 * @param mpiId 标识ID
	 * @throws MPIServiceException
	 */
	@RpcService
	void undeathMPI(String mpiId) throws MPIServiceException;
	
	/**
	 * 对身份证注销的操作.
	 * @param mpiId 标识ID
	 * @throws MPIServiceException
	 */
	@RpcService
	void writeOffMPI(String mpiId) throws MPIServiceException;
	
	/**
	 * WriteOff条件的字段参数，对身份证注销的操作.
	 * WriteOff条件的字段参数包括条件字段信息;@see MPI字段描述信息之[查询条件]
	 * @param condition 身份注销的条件信息
	 * @throws MPIServiceException
	 */
	@RpcService
	void writeOffMPI(Map<String, Object> condition) throws MPIServiceException;
	
	/**
	 * 取消注销操作
	 * @param mpiId　标识ID
	 * @throws MPIServiceException
	 */
	@RpcService
	void recoverMPI(String mpiId) throws MPIServiceException;
	
	/**
	 * Recover条件的字段参数，发送身份证的取消注销的操作.	<br/>
	 * Recover的字段是，与WriteOff的字段应该一致.
	 * WriteOff条件的字段参数包括条件字段信息;@see MPI字段描述信息之[查询条件]
	 * @param condition 注销的条件信息
	 * @throws MPIServiceException
	 */
	@RpcService
	void recoverMPI(Map<String, Object> condition) throws MPIServiceException;
	
	/**
	 * 注册卡信息
	 * @param cards 注册的卡信息
	 * @throws MPIServiceException
	 */
	@RpcService
	void registerCards(List<Map<String, Object>> cards) throws MPIServiceException;
	
	/**
	 * 挂失卡信息
	 * @param cardTypeCode 卡类型
	 * @param cardNo 卡号码
	 * @throws MPIServiceException
	 */
	@RpcService
	void writeOffCard(String cardTypeCode, String cardNo) throws MPIServiceException;
	
	/**
	 * 锁定卡信息
	 * @param cardTypeCode 卡类型
	 * @param cardNo 卡号码
	 * @throws MPIServiceException
	 */
	@RpcService
	void lockCard(String cardTypeCode, String cardNo) throws MPIServiceException;
	
	/**
	 * 解锁卡信息解
	 * @param cardTypeCode 卡类型
	 * @param cardNo 卡号码
	 * @throws MPIServiceException
	 */
	@RpcService
	void unlockCard(String cardTypeCode, String cardNo) throws MPIServiceException;
	
	/**
	 * 保存身份证照片
	 * @param mpiId 标识Id
	 * @param photo 身份证照片
	 * @throws MPIServiceException
	 */
	@RpcService
	void savePhotos(String mpiId, byte[] photo) throws MPIServiceException;
	
	/**
	 * 上传身份证照片
	 * @param photos 照片信息集合
	 * @throws MPIServiceException
	 */
	@RpcService
	void uploadPhotos(List<Map<String, Object>> photos) throws MPIServiceException;
	
	/**
	 * 注册本地信息
	 * @param localIds 本地信息集合
	 * @throws MPIServiceException
	 */
	@RpcService
	void registerLocalId(List<Map<String, Object>> localIds) throws MPIServiceException;
	
	/**
	 * 注册证件信息
	 * @param certificates 证件信息集合
	 * @throws MPIServiceException
	 */
	@RpcService
	void registerCertificates(List<Map<String, Object>> certificates) throws MPIServiceException;
	
	/**
	 * 注册地址信息
	 * @param addresses 地址信息集合
	 * @throws MPIServiceException
	 */
	@RpcService
	void registerAddresses(List<Map<String, Object>> addresses) throws MPIServiceException;
	
	/**
	 * 注册联系方式
	 * @param contactWays 联系方式集合
	 * @throws MPIServiceException
	 */
	@RpcService
	void registerContactWays(List<Map<String, Object>> contactWays) throws MPIServiceException;
	
	/**
	 * 注册联系人信息
	 * @param contacts 联系人集合
	 * @throws MPIServiceException
	 */
	@RpcService
	void registerContacts(List<Map<String, Object>> contacts) throws MPIServiceException;
	
	/**
	 * 对身份证的合并操作
	 * @param mpis 身份证信息
	 * @throws MPIServiceException
	 */
	@RpcService
	void mergeMPI(List<Map<String, Object>> mpis) throws MPIServiceException;
	
	/**
	 * 上传其它信息
	 * @param otherInfos 其它信息集合
	 * @throws MPIServiceException
	 */
	@RpcService
	public void uploadOtherInfo(List<Map<String, Object>> otherInfos) throws MPIServiceException;
	
	/**
	 * 删除信息证件信息
	 * @param certificates 删除的信息证件集合
	 * @throws MPIServiceException
	 */
	@RpcService
	void removeCertificates(List<Map<String, Object>> certificates) throws MPIServiceException;
	
	/**
	 * 删除信息地址信息
	 * @param addresses 删除的信息地址集合
	 * @throws MPIServiceException
	 */
	@RpcService
	void removeAddresses(List<Map<String, Object>> addresses) throws MPIServiceException;
	
	/**
	 * 删除信息联系方式信息
	 * @param contactWays 删除的信息联系方式集合
	 * @throws MPIServiceException
	 */
	@RpcService
	void removeContactWays(List<Map<String, Object>> contactWays) throws MPIServiceException;
	
	/**
	 * 删除信息联系人信息
	 * @param contacts 删除的信息联系人集合
	 * @throws MPIServiceException
	 */
	@RpcService
	void removeContacts(List<Map<String, Object>> contacts) throws MPIServiceException;
	
	/**
	 * 删除本地标识信息
	 * @param localIds 删除的本地标识集合
	 * @throws MPIServiceException
	 */
	@RpcService
	void removeLocalId(List<Map<String, Object>> localIds) throws MPIServiceException;
	
	/**
	 * 更新信息证件信息
	 * @param updateData 新的证件信息
	 * @param currentData 原来的证件信息
	 * @throws MPIServiceException
	 */
	@RpcService
	void updateCertificates(Map<String, Object> updateData, Map<String, Object> currentData) throws MPIServiceException;
	
	/**
	 * 更新信息地址信息
	 * @param updateData 新的地址信息
	 * @param currentData 原来的地址信息
	 * @throws MPIServiceException
	 */
	@RpcService
	void updateAddresses(Map<String, Object> updateData, Map<String, Object> currentData) throws MPIServiceException;
	
	/**
	 * 更新联系方式信息
	 * @param updateData 新的联系方式信息
	 * @param currentData 原来的联系方式信息
	 * @throws MPIServiceException
	 */
	@RpcService
	void updateContactWays(Map<String, Object> updateData, Map<String, Object> currentData) throws MPIServiceException;
	
	/**
	 * 更新联系人信息
	 * @param updateData 新的联系人信息
	 * @param currentData 原来的联系人信息
	 * @throws MPIServiceException
	 */
	@RpcService
	void updateContacts(Map<String, Object> updateData, Map<String, Object> currentData) throws MPIServiceException;
	
	/**
	 * 更新本地标识信息
	 * @param updateData 新的本地标识信息
	 * @param currentData 原来的本地标识信息
	 * @throws MPIServiceException
	 */
	@RpcService
	void updateLocalId(Map<String, Object> updateData, Map<String, Object> currentData) throws MPIServiceException;
	
	/**
	 * 插入自定义字段类型的序列信息
	 * @param sequence
	 * @throws MPIServiceException
	 */
	@RpcService
	void insertSequence(Map<String, Object> sequence) throws MPIServiceException;
	
	/**
	 * 删除自定义字段类型的序列信息
	 * @param sequence 序列信息
	 * @throws MPIServiceException
	 */
	@RpcService
	void removeSequence(Map<String, Object> sequence) throws MPIServiceException;

}
