<?xml version="1.0" encoding="UTF-8"?>
<!--
  Schema mpi.schema.MPI_Certificate, table and entity MPI_Certificate.
-->
<entry id="mpi.schema.MPI_Certificate" alias="证件信息">
	<item id="certificateId" alias="证件记录号" type="string" length="32" pkey="true"/>
	<item id="mpiId" alias="主索引号" type="string" length="64"/>
	<item id="certificateTypeCode" alias="证件类型" type="string" length="16" required="true" dic="mpi.dic.certificateTypeCode"/>
	<item id="certificateNo" alias="证件号码" type="string" length="64" required="true"/>
	<item id="status" alias="状态" type="string" length="1"/>
	<item id="createTime" alias="建档时间" type="timestamp"/>
	<item id="createUnit" alias="建档机构" type="string" length="64"/>
	<item id="createUser" alias="建档人" type="string" length="64"/>
	<item id="lastModifyTime" alias="最后修改时间" type="timestamp"/>
	<item id="lastModifyUnit" alias="最后修改机构" type="string" length="64"/>
	<item id="lastModifyUser" alias="最后修改人" type="string" length="64"/>
</entry>
