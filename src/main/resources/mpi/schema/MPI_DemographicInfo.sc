<?xml version="1.0" encoding="UTF-8"?>
<!--
  Schema mpi.schema.MPI_DemographicInfo, table and entity MPI_DemographicInfo.
  Person (demographic) items; also the item list, codes and aliases of person data in responses and list pages.
  The aliases of cardNo, address and contactNo are rewritten by MPISystemConfigService. No item is required:
  DefaultDataCheck.checkCodeValue rejects requests that lack a required item, and updates are partial.
-->
<entry id="mpi.schema.MPI_DemographicInfo" alias="人口学信息">
	<item id="mpiId" alias="主索引号" type="string" length="64" pkey="true"/>
	<item id="personName" alias="姓名" type="string" length="100"/>
	<item id="personName_pyCode" alias="姓名拼音码" type="string" length="100"/>
	<item id="sexCode" alias="性别" type="string" length="4" dic="mpi.dic.sexCode"/>
	<item id="birthday" alias="出生日期" type="date"/>
	<item id="idCard" alias="身份证号" type="string" length="64"/>
	<item id="cardNo" alias="卡号" type="string" length="64"/>
	<item id="address" alias="地址" type="string" length="255"/>
	<item id="postalCode" alias="邮政编码" type="string" length="16"/>
	<item id="contactNo" alias="联系电话" type="string" length="64"/>
	<item id="contactName" alias="联系人" type="string" length="100"/>
	<item id="contactIdCard" alias="联系人身份证号" type="string" length="64"/>
	<item id="contactPhone" alias="联系人电话" type="string" length="64"/>
	<item id="nationCode" alias="民族" type="string" length="4" dic="mpi.dic.nationCode"/>
	<item id="nationalityCode" alias="国籍" type="string" length="16"/>
	<item id="maritalStatusCode" alias="婚姻状况" type="string" length="4" dic="mpi.dic.maritalStatusCode"/>
	<item id="educationCode" alias="文化程度" type="string" length="16"/>
	<item id="workCode" alias="职业" type="string" length="16"/>
	<item id="workPlace" alias="工作单位" type="string" length="255"/>
	<item id="startWorkDate" alias="参加工作日期" type="date"/>
	<item id="bloodTypeCode" alias="ABO血型" type="string" length="4" dic="mpi.dic.bloodTypeCode"/>
	<item id="rhBloodCode" alias="Rh血型" type="string" length="4" dic="mpi.dic.rhBloodCode"/>
	<item id="insuranceCode" alias="医保号" type="string" length="64"/>
	<item id="insuranceType" alias="医保类别" type="string" length="16"/>
	<item id="registeredPermanent" alias="户籍类别" type="string" length="16"/>
	<item id="cards" alias="卡列表" type="string"/>
	<item id="certificates" alias="证件列表" type="string"/>
	<item id="contacts" alias="联系人列表" type="string"/>
	<item id="localInfos" alias="本地标识列表" type="string"/>
	<item id="addresses" alias="地址列表" type="string"/>
	<item id="contactWays" alias="联系方式列表" type="string"/>
	<item id="status" alias="主索引状态" type="string" length="1" dic="mpi.dic.mpiStatus"/>
	<item id="death" alias="是否死亡" type="string" length="1" dic="mpi.dic.yesNo"/>
	<item id="photo" alias="是否有照片" type="string" length="1" dic="mpi.dic.yesNo"/>
	<item id="updateSign" alias="更新标志" type="string" length="1"/>
	<item id="uploadData" alias="同步数据" type="string"/>
	<item id="sourceId" alias="来源" type="string" length="64"/>
	<item id="manageUnit" alias="管理机构" type="string" length="64"/>
	<item id="versionNumber" alias="版本号" type="string" length="20"/>
	<item id="createTime" alias="建档时间" type="timestamp"/>
	<item id="createUnit" alias="建档机构" type="string" length="64"/>
	<item id="createUser" alias="建档人" type="string" length="64"/>
	<item id="lastModifyTime" alias="最后修改时间" type="timestamp"/>
	<item id="lastModifyUnit" alias="最后修改机构" type="string" length="64"/>
	<item id="lastModifyUser" alias="最后修改人" type="string" length="64"/>
</entry>
