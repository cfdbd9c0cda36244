<?xml version="1.0" encoding="UTF-8"?>
<!--
  Schema mpi.schema.MPI_IndexBackup.
  A Solr core replica and its backup flag (mpi/needBackup.xml). No table.
-->
<entry id="mpi.schema.MPI_IndexBackup" alias="索引备份">
	<item id="base_url" alias="节点地址" type="string"/>
	<item id="core" alias="核心" type="string"/>
	<item id="shard" alias="分片" type="string"/>
	<item id="node_name" alias="节点名" type="string"/>
	<item id="state" alias="状态" type="string"/>
	<item id="leader" alias="主节点" type="string"/>
	<item id="needBackup" alias="是否备份" type="string" length="1" dic="mpi.dic.yesNo"/>
</entry>
