/*
 * Runs scheduled index and database maintenance. For each index core it opens a Solr session. For
 * core2 it first deletes log documents whose requestDate falls before a day cutoff and commits. It
 * then optimizes a core when the status reports deletions for it. That status is read once,
 * through the first session, and reused for later cores. Afterwards three tables are compacted and
 * their primary key indexes rebuilt, but only under an Oracle dialect. Each core and each table
 * has its own try, so one failure does not stop the others.
 */
package com.dallavan.mpi.solr.schedule;

import com.dallavan.mpi.Constants;
import com.dallavan.mpi.solr.embadded.SolrException;
import com.dallavan.mpi.solr.session.Session;
import com.dallavan.mpi.solr.session.SolrSessionFactory;
import com.dallavan.mpi.util.MPIUtil;

import ctd.util.AppContextHolder;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.hibernate.Query;
import org.hibernate.dialect.Dialect;
import org.hibernate.impl.SessionFactoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexOptimizeSchedule {
	private static final Logger logger = LoggerFactory
			.getLogger(IndexOptimizeSchedule.class);

	private boolean waitFlush = true;
	private boolean waitSearch = true;
	/**
	 * In the shown code this value serves as the number of days in the core2 deletion cutoff,
	 * while optimize is called without arguments.
	 */
	private int maxSegments = 1;
	/**
	 * The implementation type is held because getDialect is read from it to detect Oracle.
	 */
	private SessionFactoryImpl sessionFactory;
	
	public IndexOptimizeSchedule() {
		
	}

	public void execute() throws SolrException {
		if (!AppContextHolder.isReady()) {
			return;
		}
		Map<String, Boolean> optimized = null;
		for(String core : Constants.INDEX_CORES){
			Session session = null;
			try{
				session = SolrSessionFactory.instance().openSession(core);
				if("core2".equals(core)){
					System.out.println("Delete loggers--------->"+core);
					//删除maxSegments天之前的日志
					Calendar c = Calendar.getInstance();
					c.setTimeZone(TimeZone.getTimeZone("US"));
					c.setTime(new Date());
					// The cutoff is today's midnight moved back maxSegments days. With maxSegments
					// 1, a run at 15:30 deletes documents up to 00:00:00 of the previous day and
					// keeps yesterday and today.
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					c.add(Calendar.DAY_OF_MONTH, -this.maxSegments);
					session.delete("requestDate:[* TO "+MPIUtil.formatIndexDate(c.getTime())+"]");
					// If core2 is the first core, the status read just below already reflects
					// these committed deletions.
					session.commit();
				}
				if(optimized == null){
					// The status lists cores by name, and the map from the first session is reused
					// for every later core.
					optimized = this.checkOptimized(session);
				}
				// A core missing from the status map gives null here, and unboxing it throws,
				// which the catch logs for that core alone.
				if(optimized.get(core)){
					session.optimize();
				}
				
			}catch(Exception e){
				logger.error("Failed to optimize index of core [{}]", core, e);
			}finally{
				if(session != null && !session.isClosed()){
					session.close();
				}
			}
		}
		// The table steps run after the core loop whatever happened to the cores.
		optimizedDatabase("MPI_TempInfo");
		optimizedDatabase("MPI_OtherTempInfo");
		optimizedDatabase("MPI_Logger");
	}
	
	protected void optimizedDatabase(String tableName) {
		org.hibernate.Session hibSession = null;
		Dialect dialect = this.sessionFactory.getDialect();
		String dialectName = dialect.getClass().getSimpleName().toLowerCase();
		//只在oracle情况下作数据库索引优化
		if(dialectName.startsWith("oracle")){
			try {
				int n = 0;
				hibSession = this.sessionFactory.openSession();
				hibSession.beginTransaction();
				
				StringBuffer countHql = new StringBuffer();
				if("MPI_TempInfo".equals(tableName)){
					countHql.append("select count(*) from ").append("MPI_TempInfo");
				}else if("MPI_OtherTempInfo".equals(tableName)){
					// For MPI_OtherTempInfo only rows with both uploadSign and sendSign equal to
					// '0' must be gone before compacting.
					countHql.append("select count(*) from ").append(
							"MPI_OtherTempInfo").append(" where ")
						.append("uploadSign = '0' and sendSign = '0'");
				}else if("MPI_Logger".equals(tableName)){
					countHql.append("select count(*) from ").append("MPI_Logger");
				}
				// n counts waited milliseconds. The table is counted up to six times, 10 seconds
				// apart, and an empty count breaks out at once. Six non-empty counts raise n to
				// 60000 after about a minute.
				while(n < 60000){
					Query q = hibSession.createQuery(countHql.toString());
					Long count = ((Number)q.list().iterator().next()).longValue();
					if(count == 0){
						break;
					}
					n += 10000;
					Thread.sleep(10000);
				}
				// 等待超时且表仍有记录时不做优化
				if(n >= 60000){
					return;
				}
				
				String moveTableSql = new StringBuilder("alter table ")
									.append(tableName)
									.append(" move").toString();
				// The primary key index is addressed by the name PK_ followed by the table name.
				String rebuildIndexSql = new StringBuilder("alter index PK_")
									.append(tableName)
									.append(" rebuild").toString();
				
				//对表的记录进行紧缩，使之占用整数个数据块的数据块数目
				hibSession.createSQLQuery(moveTableSql).executeUpdate();
				//对表索引进行重建
				hibSession.createSQLQuery(rebuildIndexSql).executeUpdate();
				
				// Both ALTER statements run inside the transaction opened above, which is
				// committed only after they succeed.
				hibSession.getTransaction().commit();
				
			} catch (Exception e) {
				logger.error("Failed to optimize database", e);
			}finally{
				if(hibSession != null && hibSession.isOpen()){
					hibSession.close();
				}
			}
			
		}

	}
	
	/**
	 * Maps each core named in the core status to the hasDeletions flag of its "index" section.
	 * True means deleted documents remain in the index, which an optimize merges away.
	 */
	private Map<String,Boolean> checkOptimized(Session session) throws SolrServerException, IOException {
		Map<String,Boolean> optimized = new HashMap<String, Boolean>();
		NamedList<NamedList<Object>> named = session.getCoreStatus();
		Iterator<Map.Entry<String,NamedList<Object>>> it = named.iterator();
		while(it.hasNext()){
			Map.Entry<String,NamedList<Object>> entry = it.next();
			String coreName = entry.getKey();
			NamedList<Object> values = entry.getValue();
			SimpleOrderedMap<Object> index  = (SimpleOrderedMap<Object>)values.get("index");
			Boolean hasDeletions = (Boolean) index.get("hasDeletions");
			optimized.put(coreName, hasDeletions);
		}
		return optimized;
	}

	public boolean isWaitFlush() {
		return waitFlush;
	}

	public void setWaitFlush(boolean waitFlush) {
		this.waitFlush = waitFlush;
	}

	public boolean isWaitSearch() {
		return waitSearch;
	}

	public void setWaitSearch(boolean waitSearch) {
		this.waitSearch = waitSearch;
	}

	public int getMaxSegments() {
		return maxSegments;
	}

	public void setMaxSegments(int maxSegments) {
		this.maxSegments = maxSegments;
	}

	public void setSessionFactory(SessionFactoryImpl sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public SessionFactoryImpl getSessionFactory() {
		return sessionFactory;
	}


	
	
}
