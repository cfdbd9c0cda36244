<?xml version="1.0" encoding="UTF-8"?>
<!--
  Schema mpi.schema.MPI_Cache.
  Rows waiting in the queue tables. No table.
-->
<entry id="mpi.schema.MPI_Cache" alias="缓存">
	<item id="cacheName" alias="缓存名" type="string"/>
	<item id="cacheCount" alias="缓存数" type="int"/>
</entry>
