<?xml version="1.0" encoding="UTF-8"?>
<!--
  Schema mpi.schema.MPI_DemoCard.
  A card with its person's name, id card, sex and birthday (card list pages). No table.
-->
<entry id="mpi.schema.MPI_DemoCard" alias="卡信息">
	<item id="cardId" alias="卡记录号" type="string" length="32" pkey="true"/>
	<item id="mpiId" alias="主索引号" type="string" length="64"/>
	<item id="personName" alias="姓名" type="string" length="100"/>
	<item id="idCard" alias="身份证号" type="string" length="64"/>
	<item id="sexCode" alias="性别" type="string" length="4" dic="mpi.dic.sexCode"/>
	<item id="birthday" alias="出生日期" type="date"/>
	<item id="cardTypeCode" alias="卡类型" type="string" length="16" dic="mpi.dic.cardTypeCode"/>
	<item id="cardNo" alias="卡号" type="string" length="64"/>
	<item id="cardCode" alias="卡内码" type="string" length="64"/>
	<item id="status" alias="卡状态" type="string" length="1" dic="mpi.dic.cardStatus"/>
	<item id="validTime" alias="有效期" type="date"/>
	<item id="createTime" alias="建档时间" type="timestamp"/>
	<item id="createUnit" alias="建档机构" type="string" length="64"/>
	<item id="createUser" alias="建档人" type="string" length="64"/>
	<item id="lastModifyTime" alias="最后修改时间" type="timestamp"/>
	<item id="lastModifyUnit" alias="最后修改机构" type="string" length="64"/>
	<item id="lastModifyUser" alias="最后修改人" type="string" length="64"/>
</entry>
