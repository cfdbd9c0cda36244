<?xml version="1.0" encoding="UTF-8"?>
<!--
  Schema mpi.schema.MPI_Address, table and entity MPI_Address.
-->
<entry id="mpi.schema.MPI_Address" alias="地址信息">
	<item id="addressId" alias="地址记录号" type="string" length="32" pkey="true"/>
	<item id="mpiId" alias="主索引号" type="string" length="64"/>
	<item id="addressTypeCode" alias="地址类型" type="string" length="16" required="true" dic="mpi.dic.addressTypeCode"/>
	<item id="address" alias="地址" type="string" length="255" required="true"/>
	<item id="postalCode" alias="邮政编码" type="string" length="16"/>
	<item id="createTime" alias="建档时间" type="timestamp"/>
	<item id="createUnit" alias="建档机构" type="string" length="64"/>
	<item id="createUser" alias="建档人" type="string" length="64"/>
	<item id="lastModifyTime" alias="最后修改时间" type="timestamp"/>
	<item id="lastModifyUnit" alias="最后修改机构" type="string" length="64"/>
	<item id="lastModifyUser" alias="最后修改人" type="string" length="64"/>
</entry>
