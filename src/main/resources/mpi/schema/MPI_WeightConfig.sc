<?xml version="1.0" encoding="UTF-8"?>
<!--
  Schema mpi.schema.MPI_WeightConfig.
  A match weight rule of mpi/weight/default.xml: F = field name, or the names of a group joined by ",". No table.
-->
<entry id="mpi.schema.MPI_WeightConfig" alias="权重设置">
	<item id="id" alias="记录号" type="string" pkey="true"/>
	<item id="F" alias="字段" type="string"/>
	<item id="weight" alias="权重" type="double"/>
	<item id="pinyin" alias="拼音权重" type="string" length="1" dic="mpi.dic.yesNo"/>
</entry>
