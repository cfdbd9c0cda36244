<?xml version="1.0" encoding="UTF-8"?>
<!--
  Schema mpi.schema.MPI_Card, table and entity MPI_Card.
  Cards of a person. status: 0 normal, 1 lost/locked, 2 written off, 3 unused.
  <entry alias key? sortInfo?>; <item id alias type length? required? virtual? pkey? dic?>.
  type: string (default), int, long, double, date, timestamp. dic names the dictionary of a
  coded item (mpi.dic.cardTypeCode is the file mpi/dic/cardTypeCode.dic). length limits a string value.
-->
<entry id="mpi.schema.MPI_Card" alias="卡信息">
	<item id="cardId" alias="卡记录号" type="string" length="32" pkey="true"/>
	<item id="mpiId" alias="主索引号" type="string" length="64"/>
	<item id="cardTypeCode" alias="卡类型" type="string" length="16" required="true" dic="mpi.dic.cardTypeCode"/>
	<item id="cardNo" alias="卡号" type="string" length="64" required="true"/>
	<item id="cardCode" alias="卡内码" type="string" length="64"/>
	<item id="status" alias="卡状态" type="string" length="1" dic="mpi.dic.cardStatus"/>
	<item id="validTime" alias="有效期" type="date"/>
	<item id="updateSign" alias="更新标志" type="string" length="1"/>
	<item id="createTime" alias="建档时间" type="timestamp"/>
	<item id="createUnit" alias="建档机构" type="string" length="64"/>
	<item id="createUser" alias="建档人" type="string" length="64"/>
	<item id="lastModifyTime" alias="最后修改时间" type="timestamp"/>
	<item id="lastModifyUnit" alias="最后修改机构" type="string" length="64"/>
	<item id="lastModifyUser" alias="最后修改人" type="string" length="64"/>
</entry>
