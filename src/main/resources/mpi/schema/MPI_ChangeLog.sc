<?xml version="1.0" encoding="UTF-8"?>
<!--
  Schema mpi.schema.MPI_ChangeLog, table and entity MPI_ChangeLog.
  Change log: content is the JSON of the person before the change; the person items are copied from it.
  operate: 1 update, 2 recover, 3 merge.
-->
<entry id="mpi.schema.MPI_ChangeLog" alias="变更日志">
	<item id="recordId" alias="记录号" type="string" length="32" pkey="true"/>
	<item id="mpiId" alias="主索引号" type="string" length="64"/>
	<item id="operate" alias="变更类型" type="string" length="1" dic="mpi.dic.changeLogOperate"/>
	<item id="modifyTime" alias="变更时间" type="timestamp"/>
	<item id="client" alias="客户端" type="string" length="128"/>
	<item id="content" alias="变更前数据" type="string"/>
	<item id="personName" alias="姓名" type="string" length="100"/>
	<item id="sexCode" alias="性别" type="string" length="4" dic="mpi.dic.sexCode"/>
	<item id="birthday" alias="出生日期" type="date"/>
	<item id="idCard" alias="身份证号" type="string" length="64"/>
	<item id="cardNo" alias="卡号" type="string" length="64"/>
</entry>
