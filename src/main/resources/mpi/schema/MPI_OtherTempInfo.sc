<?xml version="1.0" encoding="UTF-8"?>
<!--
  Schema mpi.schema.MPI_OtherTempInfo, table and entity MPI_OtherTempInfo.
  Outbox of changes for parent/child MPI domains (SyncThread). tableName is a schema id, or MPI_Photos.
  opSign: 0 create, 1 update, 2 remove, 3 recover or merge.
-->
<entry id="mpi.schema.MPI_OtherTempInfo" alias="同步信息队列">
	<item id="recordId" alias="记录号" type="string" length="32" pkey="true"/>
	<item id="mpiId" alias="主索引号" type="string" length="64"/>
	<item id="tableName" alias="表名" type="string" length="64"/>
	<item id="opSign" alias="操作标志" type="string" length="1" dic="mpi.dic.opSign"/>
	<item id="uploadSign" alias="上传标志" type="string" length="1"/>
	<item id="sendSign" alias="下发标志" type="string" length="1"/>
	<item id="sourceId" alias="来源" type="string" length="64"/>
	<item id="updateData" alias="变更数据" type="string"/>
	<item id="oldData" alias="原数据" type="string"/>
</entry>
