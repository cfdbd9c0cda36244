<?xml version="1.0" encoding="UTF-8"?>
<!--
  Schema mpi.schema.MPI_Logger, table and entity MPI_Logger.
  Request log, moved to Solr core2 by SolrCommitSchedule.
-->
<entry id="mpi.schema.MPI_Logger" alias="请求日志">
	<item id="recordId" alias="记录号" type="string" length="32" pkey="true"/>
	<item id="actionId" alias="请求标识" type="string" length="64"/>
	<item id="action" alias="请求" type="string" length="64"/>
	<item id="actionData" alias="请求数据" type="string"/>
	<item id="requestResult" alias="请求结果" type="string" length="16"/>
	<item id="returnData" alias="返回数据" type="string"/>
	<item id="requestDate" alias="请求时间" type="timestamp"/>
</entry>
