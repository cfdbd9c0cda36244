<?xml version="1.0" encoding="UTF-8"?>
<!--
  Schema mpi.schema.MPI_LocalInfo, table and entity MPI_LocalInfo.
  Ids of a person in source systems. sourceType: 1 = the localId is another MPI domain's mpiId; the
  database default 9 marks an ordinary local id (MPIBaseModel.saveMPILocalInfo looks duplicates up with the record's sourceType, 9 when it has none).
-->
<entry id="mpi.schema.MPI_LocalInfo" alias="本地标识">
	<item id="localInfoId" alias="本地标识记录号" type="string" length="32" pkey="true"/>
	<item id="mpiId" alias="主索引号" type="string" length="64"/>
	<item id="sourceId" alias="来源系统" type="string" length="64" required="true"/>
	<item id="localId" alias="本地标识号" type="string" length="64" required="true"/>
	<item id="sourceType" alias="来源类型" type="string" length="1"/>
	<item id="updateSign" alias="更新标志" type="string" length="1"/>
	<item id="manageUnit" alias="管理机构" type="string" length="64"/>
	<item id="createTime" alias="建档时间" type="timestamp"/>
	<item id="createUnit" alias="建档机构" type="string" length="64"/>
	<item id="createUser" alias="建档人" type="string" length="64"/>
	<item id="lastModifyTime" alias="最后修改时间" type="timestamp"/>
	<item id="lastModifyUnit" alias="最后修改机构" type="string" length="64"/>
	<item id="lastModifyUser" alias="最后修改人" type="string" length="64"/>
</entry>
