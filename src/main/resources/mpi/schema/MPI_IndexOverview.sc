<?xml version="1.0" encoding="UTF-8"?>
<!--
  Schema mpi.schema.MPI_IndexOverview.
  A Solr core replica with replication and luke figures. No table.
-->
<entry id="mpi.schema.MPI_IndexOverview" alias="索引概况">
	<item id="base_url" alias="节点地址" type="string"/>
	<item id="core" alias="核心" type="string"/>
	<item id="shard" alias="分片" type="string"/>
	<item id="node_name" alias="节点名" type="string"/>
	<item id="state" alias="状态" type="string"/>
	<item id="leader" alias="主节点" type="string"/>
	<item id="numDocs" alias="文档数" type="long"/>
	<item id="maxDoc" alias="最大文档号" type="long"/>
	<item id="segmentCount" alias="段数" type="int"/>
	<item id="version" alias="索引版本" type="long"/>
	<item id="current" alias="已是最新" type="string"/>
	<item id="hasDeletions" alias="有删除" type="string"/>
	<item id="lastModified" alias="最后修改" type="string"/>
	<item id="indexSize" alias="索引大小" type="string"/>
	<item id="indexPath" alias="索引路径" type="string"/>
	<item id="indexVersion" alias="复制版本" type="long"/>
	<item id="generation" alias="代" type="long"/>
</entry>
