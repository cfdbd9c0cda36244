package com.dallavan.mpi.server;

/**
 * MPI wsdl方法名
 */
public enum Action {

    // 获取mpiId
    getMPIID,

    // 根据mpiId获取主索引
    getMPI,

    // 根据查询条件获取主索引
    getMPIDetail,

    // 提交主索引
    submitMPI,

    // 批量提交主索引
    batchSubmitMPI,

    // 变更主索引信息
    updateMPI,

    // 注销主索引信息
    writeOffMPI,

    // 标记死亡
    deathMPI,

    // 撤销标记死亡
    undeathMPI,

    // 提交主索引卡信息
    registerCards,

    // 注销主索引卡信息
    writeOffCard,

    // 锁定主索引卡信息
    lockCard,

    // 解锁主索引卡信息
    unlockCard,

    // 保存主索引照片信息
    saveMPIPhotos,

    // 提交下级id
    registerLocalId,

    // 提交证件信息
    registerCertificates,

    // 获取主索引的联系地址信息
    getAddresses,

    // 获取主索引的卡信息
    getCards,

    // 获取主索引的证件信息
    getCertificates,

    // 获取主索引的联系人信息
    getContacts,

    // 获取主索引的联系方式信息
    getContactWays,

    // 获取主索引的机构本地id信息
    getLocalInfos,

    // 提交联系方式信息
    registerContactWays,

    // 提交联系人信息
    registerContacts,

    // 提交联系地址信息
    registerAddresses,

    // 获取主索引照片信息
    getPhoto,

    // 主索引归并
    mergeMPI,

    // 保存主索引卡未校验信息及凭证信息
    saveOtherInfo,

    // 获取父索引信息
    getParentMPI,

    // 复位
    recoverMPI,

    // 获取父索引详细信息
    getParentMPIDetail,

    // 获取主索引变更记录
    getChangeLog,

    // 删除主索引证件信息
    removeCertificates,

    // 删除主索引地址信息
    removeAddresses,

    // 删除主索引联系方式信息
    removeContactWays,

    // 删除主索引联系人信息
    removeContacts,

    // 删除主索引下级id信息
    removeLocalId,

    // 重新提交地址信息
    updateAddresses,

    // 重新提交证件信息
    updateCertificates,

    // 重新提交联系方式信息
    updateContactWays,

    // 重新提交联系人信息
    updateContacts,

    // 重新提交下级id信息
    updateLocalId
}
