<?xml version="1.0" encoding="UTF-8"?>
<!--
  Schema mpi.schema.MPI_SystemConfig.
  System settings form; every item but wsPath is a key of dictionary mpi.dic.mpiSystemConfig. No table.
-->
<entry id="mpi.schema.MPI_SystemConfig" alias="参数设置">
	<item id="cardNo_typeCode" alias="默认卡类型" type="string" length="16" dic="mpi.dic.cardTypeCode"/>
	<item id="idCard_typeCode" alias="默认证件类型" type="string" length="16" dic="mpi.dic.certificateTypeCode"/>
	<item id="address_typeCode" alias="默认地址类型" type="string" length="16" dic="mpi.dic.addressTypeCode"/>
	<item id="contactNo_typeCode" alias="默认联系方式类型" type="string" length="16" dic="mpi.dic.contactTypeCode"/>
	<item id="contact_typeCode" alias="默认联系人证件类型" type="string" length="16" dic="mpi.dic.certificateTypeCode"/>
	<item id="wsPath" alias="WebService地址" type="string"/>
</entry>
