/*
 * Shared constants for the patient index service: request and record field names, status and
 * change codes, index core names, a date format, SolrCloud node paths and ZooKeeper timeouts. The
 * string values must match the keys that callers put into request maps, such as idCard, cards and
 * cardNo in the test writer and provider, and the keys DefaultDataCheck reads.
 */
package com.dallavan.mpi;

/**
 * MPI服务系统常量
 */
public class Constants {

	public static final String ORG = "mpi.3301";// 机构


	/**
	 * Pattern for plain dates such as 1998-10-10, the form of the birthday string the test writer
	 * submits.
	 */
	public static final String DEFAULT_SHORT_DATE_FORMAT = "yyyy-MM-dd";// 默认的短日期格式

	public static final int DEFAULT_MATCH_RETURN_COUNT = 20;// 记录匹配返回总数

	public static final String INDEX_CODE_MPI = "core1";
	public static final String INDEX_CODE_LOGGER = "core2";
	public static final String INDEX_CODE_LOGOUT = "core3";
	/**
	 * Order is MPI, logger, logout cores; code iterating this array visits them in that order.
	 */
	public static final String[] INDEX_CORES = new String[] {
			INDEX_CODE_MPI,INDEX_CODE_LOGGER,INDEX_CODE_LOGOUT
	};

	// 主索引状态
	public static final String MPI_STATUS_NOMAL = "0";// 正常
	/**
	 * Status codes are strings, so compare them with equals, not == and not numerically.
	 */
	public static final String MPI_STATUS_LOGOUT = "1";// 注销
	public static final String MPI_STATUS_MERGER = "2";// 合并
	public static final String MPI_STATUS_DEATH ="9";   //死亡

	/******** 表字段 ********/
	public static final String MPI_INTERFACE_FIELD_CARDS = "cards";
	/**
	 * Like cards above, these keys hold a list of maps in a request, one map per entry, as the
	 * test writer does with cardNo and cardTypeCode per card.
	 */
	public static final String MPI_INTERFACE_FIELD_ADDRESSES = "addresses";
	public static final String MPI_INTERFACE_FIELD_CERTIFICATES = "certificates";
	public static final String MPI_INTERFACE_FIELD_CONTACTS = "contacts";
	public static final String MPI_INTERFACE_FIELD_CONTACTWAYS = "contactWays";
	public static final String MPI_INTERFACE_FIELD_LOCALINFOS = "localInfos";

	//uaa dic 类型
	public static final String F_ADDRESSTYPECODE = "addressTypeCode";
	public static final String F_ADDRESS = "address";
	public static final String F_POSTALCODE = "postalCode";
	public static final String F_CARDTYPECODE = "cardTypeCode";
	public static final String F_CARDNO = "cardNo";
	public static final String F_CERTIFICATETYPECODE = "certificateTypeCode";
	public static final String F_CERTIFICATENO = "certificateNo";
	public static final String F_CONTACTTYPECODE = "contactTypeCode";
	public static final String F_CONTACTNO = "contactNo";
	public static final String F_SOURCEID = "sourceId";
	public static final String F_SOURCETYPE = "sourceType";
	public static final String F_LOCALID = "localId";
	public static final String F_STATUS = "status";
	public static final String F_DEATH = "death";
	public static final String F_CARDID = "cardId";
	public static final String F_MPIID = "mpiId";
	//person dic定义的类型
	public static final String F_IDCARD = "idCard";
	/**
	 * DefaultDataCheck uses the literals idCard, birthday, sexCode and cards directly, so renaming
	 * a value here would split the two.
	 */
	public static final String F_PERSONNAME ="personName";
	public static final String F_BIRTHDAY = "birthday";
	public static final String F_ADDR = "addr";
	public static final String F_CARD = "card";
	public static final String F_CERTIFICATE = "certificate";
	public static final String F_CONTACTWAY = "contactWay";
	public static final String F_LOCALINFO = "localInfo";
	public static final String F_CONTACT = "contact";

	public static final String F_CONTACTNAME = "contactName";
	public static final String F_CREATETIME = "createTime";
	public static final String F_LASTMODIFYTIME = "lastModifyTime";
	public static final String F_VERSIONNUMBER = "versionNumber";
	public static final String F_LIFECYCLE = "lifeCycle";
	public static final String F_PHOTO = "photo";
	public static final String F_MANAGEUNIT = "manageUnit";
	public static final String F_SEXCODE = "sexCode";
	public static final String F_UPDATESIGN = "updateSign";
	/******** 表字段 ********/

	/*** 传参参数 ***/
	public static final String P_CLIENT = "client";
	public static final String P_CREATE = "create";
	public static final String P_ACTION = "action";
	public static final String P_PERSON = "person";
	public static final String P_QUERY_PARAMS = "queryParams";
	public static final String P_BODY = "body";
	public static final String P_PERSONS = "persons";
	public static final String P_STRICT = "$strict";
	public static final String P_QUERY_OP = "$queryOp";
	
	/**
	 * Card statuses: 0 normal, 1 lost, 2 logged out, 3 unused, which is not the order they are
	 * declared in.
	 */
	public static final String CARD_STATUS_LOSE ="1";
	public static final String CARD_STATUS_NOMAL="0";
	public static final String CARD_STATUS_LOGOUT="2";
	public static final String CARD_STATUS_NOUSE="3";
	
	/**
	 * Region ID in the form TimeZone.getTimeZone and ZoneId.of accept.
	 */
	public static final String timeZone = "Asia/Shanghai";
	

	public static final String MPI_DEFALUT_SOURCEID = "MPI";// 默认来源标识
	
	
	//死亡
	public static final String MPI_DEATH_YES="1"; //已死亡
	public static final String MPI_DEATH_NO ="0";
	//变更类型
	public static final String MPI_CHANGELOG_UPDATE = "1";
	public static final String MPI_CHANGELOG_RECOVER="2";
	public static final String MPI_CHANGELOG_MERGE ="3";
	
	public static final String sendSourceId = "sendSourceId";

	/**
	 * Not final: the derived paths below are computed once at class load from this root, so
	 * changing solrCloud_root later leaves them unchanged; with the root / they are /aliases.json,
	 * /clusterstate.json, /collections, /configs and /live_nodes.
	 */
	public static String solrCloud_root = "/";
	public static String solrCloud_aliasesJson = solrCloud_root.concat("aliases.json");
	public static String solrCloud_clusterstateJson = solrCloud_root.concat("clusterstate.json");
	public static String solrCloud_collections = solrCloud_root.concat("collections");
	public static String solrCloud_configs = solrCloud_root.concat("configs");
	public static String solrCloud_liveNodes = solrCloud_root.concat("live_nodes");
	public static String staticContext = "staticContext";

	public static final int zkClientTimeout = 20000;
	public static final int zkConnectTimeout = 1000;


}
