<?xml version="1.0" encoding="UTF-8"?>
<!--
  Schema mpi.schema.MPI_ContactWay, table and entity MPI_ContactWay.
-->
<entry id="mpi.schema.MPI_ContactWay" alias="联系方式">
	<item id="contactWayId" alias="联系方式记录号" type="string" length="32" pkey="true"/>
	<item id="mpiId" alias="主索引号" type="string" length="64"/>
	<item id="contactTypeCode" alias="联系方式类型" type="string" length="16" required="true" dic="mpi.dic.contactTypeCode"/>
	<item id="contactNo" alias="联系号码" type="string" length="64" required="true"/>
	<item id="createTime" alias="建档时间" type="timestamp"/>
	<item id="createUnit" alias="建档机构" type="string" length="64"/>
	<item id="createUser" alias="建档人" type="string" length="64"/>
	<item id="lastModifyTime" alias="最后修改时间" type="timestamp"/>
	<item id="lastModifyUnit" alias="最后修改机构" type="string" length="64"/>
	<item id="lastModifyUser" alias="最后修改人" type="string" length="64"/>
</entry>
