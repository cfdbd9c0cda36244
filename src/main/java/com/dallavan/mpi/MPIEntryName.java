/*
 * Names the schemas the service validates and stores records against, in two forms. The interface
 * constants are qualified schema IDs such as mpi.schema.MPI_Card, which DefaultDataCheck passes to
 * SchemaUtil, while MPITableName holds the bare table names.
 */
package com.dallavan.mpi;

public interface MPIEntryName {

	/**
	 * Interface fields are implicitly public static final, so each entry is a compile-time
	 * constant.
	 */
	String MPI_Address = "mpi.schema.MPI_Address";
	
	String MPI_Card = "mpi.schema.MPI_Card";
	
	String MPI_Certificate = "mpi.schema.MPI_Certificate";
	
	String MPI_DemographicInfo = "mpi.schema.MPI_DemographicInfo";
	
	String MPI_LocalInfo = "mpi.schema.MPI_LocalInfo";
	
	String MPI_Contact = "mpi.schema.MPI_Contact";
	
	String MPI_ContactWay = "mpi.schema.MPI_ContactWay";
	
	String MPI_DemoCard = "mpi.schema.MPI_DemoCard";
	
	String MPI_SystemConfig = "mpi.schema.MPI_SystemConfig";
	
	String MPI_ChangeLog = "mpi.schema.MPI_ChangeLog";
	
	/**
	 * Unlike its neighbours, this value has no mpi.schema. prefix and equals the bare table name
	 * in MPITableName.
	 */
	String MPI_Photos = "MPI_Photos";
	
	String MPI_TempInfo = "mpi.schema.MPI_TempInfo";
	
	String MPI_CheckDataConfig = "mpi.schema.MPI_CheckDataConfig";
	
	String MPI_WeightConfig = "mpi.schema.MPI_WeightConfig";
	
	String MPI_OtherTempInfo = "mpi.schema.MPI_OtherTempInfo";
	
	String MPI_RPCConfig = "mpi.schema.MPI_RPCConfig";
	
	String MPI_Logger = "mpi.schema.MPI_Logger";
	
	String MPI_IndexOverview ="mpi.schema.MPI_IndexOverview";
	
	String MPI_IndexBackup = "mpi.schema.MPI_IndexBackup";
	
	String MPI_Cache = "mpi.schema.MPI_Cache";
	
	/**
	 * A class nested in an interface is implicitly static and is used as
	 * MPIEntryName.MPITableName.X; table names cover the first seventeen entries, through
	 * MPI_Logger, while IndexOverview, IndexBackup and Cache have only the schema form.
	 */
	public class  MPITableName{
		public static final String MPI_Address = "MPI_Address";
		
		public static final String MPI_Card = "MPI_Card";
		
		public static final String MPI_Certificate = "MPI_Certificate";
		
		public static final String MPI_DemographicInfo = "MPI_DemographicInfo";
		
		public static final String MPI_LocalInfo = "MPI_LocalInfo";
		
		public static final String MPI_Contact = "MPI_Contact";
		
		public static final String MPI_ContactWay = "MPI_ContactWay";
		
		public static final String MPI_DemoCard = "MPI_DemoCard";
		
		public static final String MPI_SystemConfig = "MPI_SystemConfig";
		
		public static final String MPI_ChangeLog = "MPI_ChangeLog";
		
		public static final String MPI_Photos = "MPI_Photos";
		
		public static final String MPI_TempInfo = "MPI_TempInfo";
		
		public static final String MPI_CheckDataConfig = "MPI_CheckDataConfig";
		
		public static final String MPI_WeightConfig = "MPI_WeightConfig";
		
		public static final String MPI_OtherTempInfo = "MPI_OtherTempInfo";
		
		public static final String MPI_RPCConfig = "MPI_RPCConfig";
		
		public static final String MPI_Logger = "MPI_Logger";
	}
	
}
