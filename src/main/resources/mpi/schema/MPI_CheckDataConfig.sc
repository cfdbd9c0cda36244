<?xml version="1.0" encoding="UTF-8"?>
<!--
  Schema mpi.schema.MPI_CheckDataConfig.
  Data check settings form ("1"/"0"); stored in dictionary mpi.dic.mpiDataCheck (true/false). No table.
-->
<entry id="mpi.schema.MPI_CheckDataConfig" alias="数据校验设置">
	<item id="checkIdCard" alias="校验身份证号" type="string" length="1" dic="mpi.dic.yesNo"/>
	<item id="checkCard" alias="身份证号与卡至少有一" type="string" length="1" dic="mpi.dic.yesNo"/>
	<item id="checkBirthday" alias="按身份证号校正生日与性别" type="string" length="1" dic="mpi.dic.yesNo"/>
</entry>
