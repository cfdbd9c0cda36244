<?xml version="1.0" encoding="UTF-8"?>
<!--
  Schema mpi.schema.MPI_DemographicInfo1.
  Labels of Solr core1 fields (dic.MPIXMLDictionary.dic4Fields). No table.
-->
<entry id="mpi.schema.MPI_DemographicInfo1" alias="索引字段">
	<item id="mpiId" alias="主索引号" type="string"/>
	<item id="personName" alias="姓名" type="string"/>
	<item id="personName_pyCode" alias="姓名拼音码" type="string"/>
	<item id="sexCode" alias="性别" type="string"/>
	<item id="birthday" alias="出生日期" type="date"/>
	<item id="idCard" alias="身份证号" type="string"/>
	<item id="cardNo" alias="卡号" type="string"/>
	<item id="address" alias="地址" type="string"/>
	<item id="postalCode" alias="邮政编码" type="string"/>
	<item id="contactNo" alias="联系电话" type="string"/>
	<item id="contactName" alias="联系人" type="string"/>
	<item id="contactIdCard" alias="联系人身份证号" type="string"/>
	<item id="contactPhone" alias="联系人电话" type="string"/>
	<item id="nationCode" alias="民族" type="string"/>
	<item id="nationalityCode" alias="国籍" type="string"/>
	<item id="maritalStatusCode" alias="婚姻状况" type="string"/>
	<item id="educationCode" alias="文化程度" type="string"/>
	<item id="workCode" alias="职业" type="string"/>
	<item id="workPlace" alias="工作单位" type="string"/>
	<item id="startWorkDate" alias="参加工作日期" type="date"/>
	<item id="bloodTypeCode" alias="ABO血型" type="string"/>
	<item id="rhBloodCode" alias="Rh血型" type="string"/>
	<item id="insuranceCode" alias="医保号" type="string"/>
	<item id="insuranceType" alias="医保类别" type="string"/>
	<item id="registeredPermanent" alias="户籍类别" type="string"/>
	<item id="cards" alias="卡列表" type="string"/>
	<item id="certificates" alias="证件列表" type="string"/>
	<item id="contacts" alias="联系人列表" type="string"/>
	<item id="localInfos" alias="本地标识列表" type="string"/>
	<item id="addresses" alias="地址列表" type="string"/>
	<item id="contactWays" alias="联系方式列表" type="string"/>
	<item id="status" alias="主索引状态" type="string"/>
	<item id="death" alias="是否死亡" type="string"/>
	<item id="photo" alias="是否有照片" type="string"/>
	<item id="updateSign" alias="更新标志" type="string"/>
	<item id="uploadData" alias="同步数据" type="string"/>
	<item id="sourceId" alias="来源" type="string"/>
	<item id="manageUnit" alias="管理机构" type="string"/>
	<item id="versionNumber" alias="版本号" type="string"/>
	<item id="createTime" alias="建档时间" type="timestamp"/>
	<item id="createUnit" alias="建档机构" type="string"/>
	<item id="createUser" alias="建档人" type="string"/>
	<item id="lastModifyTime" alias="最后修改时间" type="timestamp"/>
	<item id="lastModifyUnit" alias="最后修改机构" type="string"/>
	<item id="lastModifyUser" alias="最后修改人" type="string"/>
</entry>
