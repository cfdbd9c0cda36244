/*
 * Writes one change-log record for an MPI entry on a worker thread, apart from the request that
 * triggered it. run opens its own Hibernate session from the mySessionFactory bean, stores it in
 * the thread's context, signs that context in as serviceUser, then calls saveChangeLog inside a
 * transaction. saveChangeLog snapshots the entry as JSON through MPIBaseModel and hands the row to
 * it. Any failure there becomes a RequestHandleException, which run answers by rolling back and
 * logging.
 */
package com.dallavan.mpi.thread;

import com.dallavan.mpi.handler.RequestHandleException;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.util.SchemaUtil;

import ctd.account.UserRoleToken;
import ctd.account.user.User;
import ctd.account.user.UserController;
import ctd.controller.exception.ControllerException;
import ctd.util.AppContextHolder;
import ctd.util.JSONUtils;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 保存变更日志的多线程处理类
 */
public class ChangeLogThread implements Runnable {

	private final static Logger logger=LoggerFactory.getLogger(ChangeLogThread.class);
	
	/**
	 * Shallow copy of the caller's entry. Its mpiId, and for operate 3 its ids list, decide what
	 * gets logged.
	 */
	private Map<String, Object> mpiData;
	private String operate;
	private String client;
	
	public ChangeLogThread(Map<String, Object> mpiData,String operate,String client) {
		// a copy: the caller goes on to merge the new values into its map while this thread waits
		this.mpiData = new HashMap<String, Object>(mpiData);
		this.operate = operate;
		this.client = client;
	}
	
	@Override
	public void run() {
		Context ctx = ContextUtils.getContext();
		
		Session session = null;
		SessionFactory factory = (SessionFactory) AppContextHolder.getBean("mySessionFactory");
		session = factory.openSession();
		// The session is placed under $dbSession before MPIBaseModel is built from this context.
		ctx.put("$dbSession", session);
        
        authorization(ctx);
		try {
			Transaction t = session.beginTransaction();
			MPIBaseModel model = new MPIBaseModel(ctx);
			
			saveChangeLog(mpiData,operate,client,model);
			
			t.commit();
		} catch (RequestHandleException e) {
			Transaction trx = session.getTransaction();
            if (trx.isActive()) {
            	trx.rollback();
            }
            logger.error(e.getMessage(), e);
			return;
		}finally{
            // The session is closed on every path, including after a rollback.
            if(session!=null&&session.isOpen()){
                session.close();
            }
		}
	}
	
	private void saveChangeLog(Map<String,Object> mpiData,String operate,String client,MPIBaseModel model)throws RequestHandleException{
		try {
			// Starts as a full copy, so the non-3 branch logs every entry field plus the child
			// lists added below.
			Map<String, Object> newData = new HashMap<String, Object>(mpiData);
			Map<String,Object> updateRecord = SchemaUtil.getSchemaValue("mpi.schema.MPI_ChangeLog", newData);
			// a person matched in the queue carries its recordId; each log gets a key of its own
			updateRecord.remove("recordId");
			String mpiId = (String) mpiData.get("mpiId");
			// Operate 3 logs only the ids after the first: with ids [A, B, C], content becomes
			// {"mpiId":["B","C"]}.
			if(operate!=null && operate.equals("3")){
				newData = new HashMap<String, Object>();
				List<String> ids = (List<String>) mpiData.get("ids");
				ids.remove(0);
				newData.put("mpiId", ids);
			}else{
				newData.put("cards", model.getMPICard(mpiId));
				newData.put("certificates", model.getMPICertificate(mpiId));
				newData.put("addresses", model.getMPIAddress(mpiId));
				newData.put("contactWays", model.getMPIContactWay(mpiId));
				newData.put("contacts", model.getMPIContact(mpiId));
				newData.put("localInfos", model.getMPILocalInfo(mpiId));
			}
			String recordData = JSONUtils.writeValueAsString(newData);
			updateRecord.put("mpiId", mpiId);
			updateRecord.put("content", recordData);
			updateRecord.put("client", client);
			updateRecord.put("modifyTime", new Date());
			if(operate == null){
				updateRecord.put("operate", "1");//默认为新增操作
			}else{
				updateRecord.put("operate", operate);
			}
			
			model.saveChangeLog(updateRecord);
		} catch (Exception e) {
			// Every failure, including a bad cast or a schema error, is wrapped with code 7000 so
			// run's single catch can roll back.
			throw new RequestHandleException(7000, "Save change log failed."
					, e);
		}
	}
	
	/**
	 * Puts the first role token of serviceUser under $userRoleToken and the user under user. It
	 * returns false without touching the context when the lookup throws, or when the user is
	 * missing or has no tokens.
	 */
	private boolean authorization(Context ctx){
		User user= null;
		try {
			user = UserController.instance().get("serviceUser");
		} catch (ControllerException e) {
			e.printStackTrace();
			return false;
		}
		if (user != null) {
			Collection<UserRoleToken> urs = user.getUserRoleTokens();
			if(urs ==null || urs.isEmpty()){
				return false;
			}

			ctx.put("$userRoleToken", urs.toArray(new UserRoleToken[urs.size()])[0]);
			ctx.putCtx("user", user);
			return true;
		} else {
			return false;
		}
	}
}
