<?xml version="1.0" encoding="UTF-8"?>
<!--
  Schema mpi.schema.MPI_Contact, table and entity MPI_Contact.
-->
<entry id="mpi.schema.MPI_Contact" alias="联系人信息">
	<item id="contactId" alias="联系人记录号" type="string" length="32" pkey="true"/>
	<item id="mpiId" alias="主索引号" type="string" length="64"/>
	<item id="contactName" alias="联系人姓名" type="string" length="100"/>
	<item id="relationCode" alias="与本人关系" type="string" length="16" dic="mpi.dic.relationCode"/>
	<item id="certificateTypeCode" alias="联系人证件类型" type="string" length="16" dic="mpi.dic.certificateTypeCode"/>
	<item id="certificateNo" alias="联系人证件号码" type="string" length="64"/>
	<item id="contactTypeCode" alias="联系电话类型" type="string" length="16" dic="mpi.dic.contactTypeCode"/>
	<item id="contactNo" alias="联系人电话" type="string" length="64"/>
	<item id="createTime" alias="建档时间" type="timestamp"/>
	<item id="createUnit" alias="建档机构" type="string" length="64"/>
	<item id="createUser" alias="建档人" type="string" length="64"/>
	<item id="lastModifyTime" alias="最后修改时间" type="timestamp"/>
	<item id="lastModifyUnit" alias="最后修改机构" type="string" length="64"/>
	<item id="lastModifyUser" alias="最后修改人" type="string" length="64"/>
</entry>
