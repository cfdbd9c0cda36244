-- MPI database (MariaDB / MySQL 5.5+ with InnoDB). Load into the database `mpi`: mariadb mpi < mpi.sql
-- Tables and columns are named exactly like the Hibernate dynamic-map properties (mpi/hbm/*.hbm.xml)
-- and the ctd schema items (mpi/schema/*.sc). Keys are strings: mpiId comes from the id generator,
-- every other key is made by SimpleDAO.create (32 hex characters, increasing with time, so that the
-- queue tables MPI_TempInfo, MPI_OtherTempInfo and MPI_Logger read and purge rows in insert order).

-- MPI信息队列
CREATE TABLE IF NOT EXISTS MPI_TempInfo (
	recordId varchar(32) NOT NULL,
	mpiId varchar(64),
	personName varchar(100),
	personName_pyCode varchar(100),
	sexCode varchar(4),
	birthday date,
	idCard varchar(64),
	cardNo varchar(64),
	address varchar(255),
	postalCode varchar(16),
	contactNo varchar(64),
	contactName varchar(100),
	contactIdCard varchar(64),
	contactPhone varchar(64),
	nationCode varchar(4),
	nationalityCode varchar(16),
	maritalStatusCode varchar(4),
	educationCode varchar(16),
	workCode varchar(16),
	workPlace varchar(255),
	startWorkDate date,
	bloodTypeCode varchar(4),
	rhBloodCode varchar(4),
	insuranceCode varchar(64),
	insuranceType varchar(16),
	registeredPermanent varchar(16),
	cards longtext,
	certificates longtext,
	contacts longtext,
	localInfos longtext,
	addresses longtext,
	contactWays longtext,
	status varchar(1),
	death varchar(1),
	photo varchar(1),
	updateSign varchar(1),
	uploadData longtext,
	sourceId varchar(64),
	manageUnit varchar(64),
	versionNumber varchar(20),
	createTime datetime,
	createUnit varchar(64),
	createUser varchar(64),
	lastModifyTime datetime,
	lastModifyUnit varchar(64),
	lastModifyUser varchar(64),
	PRIMARY KEY (recordId),
	KEY idx_MPI_TempInfo_mpiId (mpiId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 人口学信息
CREATE TABLE IF NOT EXISTS MPI_DemographicInfo (
	mpiId varchar(64) NOT NULL,
	personName varchar(100),
	personName_pyCode varchar(100),
	sexCode varchar(4),
	birthday date,
	idCard varchar(64),
	cardNo varchar(64),
	address varchar(255),
	postalCode varchar(16),
	contactNo varchar(64),
	contactName varchar(100),
	contactIdCard varchar(64),
	contactPhone varchar(64),
	nationCode varchar(4),
	nationalityCode varchar(16),
	maritalStatusCode varchar(4),
	educationCode varchar(16),
	workCode varchar(16),
	workPlace varchar(255),
	startWorkDate date,
	bloodTypeCode varchar(4),
	rhBloodCode varchar(4),
	insuranceCode varchar(64),
	insuranceType varchar(16),
	registeredPermanent varchar(16),
	cards longtext,
	certificates longtext,
	contacts longtext,
	localInfos longtext,
	addresses longtext,
	contactWays longtext,
	status varchar(1),
	death varchar(1),
	photo varchar(1),
	updateSign varchar(1),
	uploadData longtext,
	sourceId varchar(64),
	manageUnit varchar(64),
	versionNumber varchar(20),
	createTime datetime,
	createUnit varchar(64),
	createUser varchar(64),
	lastModifyTime datetime,
	lastModifyUnit varchar(64),
	lastModifyUser varchar(64),
	PRIMARY KEY (mpiId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 同步信息队列
CREATE TABLE IF NOT EXISTS MPI_OtherTempInfo (
	recordId varchar(32) NOT NULL,
	mpiId varchar(64),
	tableName varchar(64),
	opSign varchar(1),
	uploadSign varchar(1),
	sendSign varchar(1),
	sourceId varchar(64),
	updateData longtext,
	oldData longtext,
	PRIMARY KEY (recordId),
	KEY idx_MPI_OtherTempInfo_mpiId (mpiId),
	KEY idx_MPI_OtherTempInfo_upload (tableName, uploadSign),
	KEY idx_MPI_OtherTempInfo_send (tableName, sendSign)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 卡信息
CREATE TABLE IF NOT EXISTS MPI_Card (
	cardId varchar(32) NOT NULL,
	mpiId varchar(64),
	cardTypeCode varchar(16),
	cardNo varchar(64),
	cardCode varchar(64),
	status varchar(1),
	validTime date,
	updateSign varchar(1),
	createTime datetime,
	createUnit varchar(64),
	createUser varchar(64),
	lastModifyTime datetime,
	lastModifyUnit varchar(64),
	lastModifyUser varchar(64),
	PRIMARY KEY (cardId),
	KEY idx_MPI_Card_mpiId (mpiId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 证件信息
CREATE TABLE IF NOT EXISTS MPI_Certificate (
	certificateId varchar(32) NOT NULL,
	mpiId varchar(64),
	certificateTypeCode varchar(16),
	certificateNo varchar(64),
	status varchar(1),
	createTime datetime,
	createUnit varchar(64),
	createUser varchar(64),
	lastModifyTime datetime,
	lastModifyUnit varchar(64),
	lastModifyUser varchar(64),
	PRIMARY KEY (certificateId),
	KEY idx_MPI_Certificate_mpiId (mpiId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 联系人信息
CREATE TABLE IF NOT EXISTS MPI_Contact (
	contactId varchar(32) NOT NULL,
	mpiId varchar(64),
	contactName varchar(100),
	relationCode varchar(16),
	certificateTypeCode varchar(16),
	certificateNo varchar(64),
	contactTypeCode varchar(16),
	contactNo varchar(64),
	createTime datetime,
	createUnit varchar(64),
	createUser varchar(64),
	lastModifyTime datetime,
	lastModifyUnit varchar(64),
	lastModifyUser varchar(64),
	PRIMARY KEY (contactId),
	KEY idx_MPI_Contact_mpiId (mpiId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 联系方式
CREATE TABLE IF NOT EXISTS MPI_ContactWay (
	contactWayId varchar(32) NOT NULL,
	mpiId varchar(64),
	contactTypeCode varchar(16),
	contactNo varchar(64),
	createTime datetime,
	createUnit varchar(64),
	createUser varchar(64),
	lastModifyTime datetime,
	lastModifyUnit varchar(64),
	lastModifyUser varchar(64),
	PRIMARY KEY (contactWayId),
	KEY idx_MPI_ContactWay_mpiId (mpiId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 地址信息
CREATE TABLE IF NOT EXISTS MPI_Address (
	addressId varchar(32) NOT NULL,
	mpiId varchar(64),
	addressTypeCode varchar(16),
	address varchar(255),
	postalCode varchar(16),
	createTime datetime,
	createUnit varchar(64),
	createUser varchar(64),
	lastModifyTime datetime,
	lastModifyUnit varchar(64),
	lastModifyUser varchar(64),
	PRIMARY KEY (addressId),
	KEY idx_MPI_Address_mpiId (mpiId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 本地标识
CREATE TABLE IF NOT EXISTS MPI_LocalInfo (
	localInfoId varchar(32) NOT NULL,
	mpiId varchar(64),
	sourceId varchar(64),
	localId varchar(64),
	sourceType varchar(1) DEFAULT '9',
	updateSign varchar(1),
	manageUnit varchar(64),
	createTime datetime,
	createUnit varchar(64),
	createUser varchar(64),
	lastModifyTime datetime,
	lastModifyUnit varchar(64),
	lastModifyUser varchar(64),
	PRIMARY KEY (localInfoId),
	KEY idx_MPI_LocalInfo_mpiId (mpiId),
	KEY idx_MPI_LocalInfo_local (sourceId, localId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 变更日志
CREATE TABLE IF NOT EXISTS MPI_ChangeLog (
	recordId varchar(32) NOT NULL,
	mpiId varchar(64),
	operate varchar(1),
	modifyTime datetime,
	client varchar(128),
	content longtext,
	personName varchar(100),
	sexCode varchar(4),
	birthday date,
	idCard varchar(64),
	cardNo varchar(64),
	PRIMARY KEY (recordId),
	KEY idx_MPI_ChangeLog_mpiId (mpiId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 请求日志
CREATE TABLE IF NOT EXISTS MPI_Logger (
	recordId varchar(32) NOT NULL,
	actionId varchar(64),
	action varchar(64),
	actionData longtext,
	requestResult varchar(16),
	returnData longtext,
	requestDate datetime,
	PRIMARY KEY (recordId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 照片 (entity MPI_Photos, no ctd schema); photo up to 5 MB: set max_allowed_packet above that
CREATE TABLE IF NOT EXISTS MPI_Photos (
	mpiId varchar(64) NOT NULL,
	photo longblob,
	uploadSign varchar(1),
	sendSign varchar(1),
	updateSign varchar(1),
	sourceId varchar(64),
	PRIMARY KEY (mpiId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
