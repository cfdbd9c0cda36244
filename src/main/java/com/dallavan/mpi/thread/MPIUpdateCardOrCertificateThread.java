/*
 * Reconciles a person's incoming cards and certificates with those stored for an MPI entry, on a
 * worker thread. run opens a Hibernate session from mySessionFactory, puts it in the context and
 * signs in as the system user. In one transaction it walks the cards, then the certificates.
 * Stored rows are indexed by type code and number. A matching incoming item updates its row only
 * if some field differs, and an unmatched one is saved as new through its service. Any exception
 * rolls back and is logged, and the session is closed at the end.
 */
package com.dallavan.mpi.thread;

import com.dallavan.mpi.MPIEntryName;
import com.dallavan.mpi.service.MPICardService;
import com.dallavan.mpi.service.MPICertificateService;
import com.dallavan.mpi.util.MPIUtil;
import com.dallavan.mpi.util.SchemaUtil;

import ctd.account.user.User;
import ctd.account.user.UserController;
import ctd.controller.exception.ControllerException;
import ctd.dao.SimpleDAO;
import ctd.util.AppContextHolder;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 异步处理卡信息或证件信息的更新或添加
 * */
public class MPIUpdateCardOrCertificateThread implements Runnable,MPIEntryName{

	/**
	 * Both maps start empty and are replaced only when the constructor gets two non-null maps. A
	 * null argument therefore leaves run with no mpiId and nothing to process.
	 */
	private Map<String,Object> mpidata = new HashMap<String,Object>();

	private Map<String, Object> persondata = new HashMap<String,Object>();
	
	Logger logger = LoggerFactory.getLogger(MPIUpdateCardOrCertificateThread.class);  
	
	public MPIUpdateCardOrCertificateThread(Map<String,Object> mpiinfo,Map<String, Object> person){
		if(mpiinfo != null && person != null){
			this.mpidata = mpiinfo;
			this.persondata = person;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		System.out.println("******************************");
		System.out.println("异步更新卡信息或证件信息：");
		Context ctx = ContextUtils.getContext();
		Session session = null;
		SessionFactory factory = (SessionFactory) AppContextHolder.getBean("mySessionFactory");
		session = factory.openSession();
		ctx.put("$dbSession", session);
		
		authorization(ctx);
		
		MPICardService cardService = (MPICardService) AppContextHolder.getBean("mpi.mpiCardService");
		
		MPICertificateService certificateService = (MPICertificateService) AppContextHolder.getBean("mpi.mpiCertificateService");
		
		Transaction t = session.beginTransaction();// 开启事物
		
		Map<String,Object> res = null;
		try{
			List<Map<String, Object>> newCards = null;
			List<Map<String, Object>> newCertificates = null;
			String mpiId = (String) mpidata.get("mpiId");
			//通过mpiId查询出mpi下的所有卡和证件信息
			SimpleDAO cardsDao = new SimpleDAO("mpi.schema.MPI_Card", ctx);
			SimpleDAO certificatesDao = new SimpleDAO("mpi.schema.MPI_Certificate", ctx);
			Map<String,Object> fields = new HashMap<String,Object>();
			// Every stored card and certificate is looked up by this mpiId alone.
			fields.put("mpiId", mpiId);
			if(persondata.get("cards")!=null){
				newCards = (List<Map<String, Object>>) persondata.get("cards");
				//mpi数据库中已有的卡信息
				List<Map<String,Object>> cards = cardsDao.find(fields);
				Map<String,Map<String,Object>> mpiCards = new HashMap<String, Map<String,Object>>();
				for(Map<String,Object> map : cards){
					map = SchemaUtil.getSimpleValue(map);
					// The key is the type code and number joined by an underscore: code 01 with
					// number 123 gives 01_123. A missing part shows as null, and two rows sharing
					// both parts collapse to the last one read.
					mpiCards.put(map.get("cardTypeCode")+"_"+map.get("cardNo"), map);
				}
				// newCards 和数据库中已有的比较，判断是新增还是更新
				for(Map<String,Object> map : newCards){
					String key = map.get("cardTypeCode")+"_"+map.get("cardNo");
					if(mpiCards.containsKey(key)){
						//更新卡信息
						
						Map<String,Object> cardRec = mpiCards.get(key);
						//对比是否有信息变更，有则更新，无则不做处理
						map = MPIUtil.filterNulForMap(map);
						// Only fields present in the filtered incoming card are compared. The
						// first difference merges all incoming fields into the stored row and
						// issues a single update, while an identical card causes no write.
						for(String field : map.keySet()){
							if(!Objects.equals(cardRec.get(field), map.get(field))){
								cardRec.putAll(map);
								System.out.println("更新卡信息：");
								System.out.println(cardRec);
								cardsDao.update(cardRec);
								break;
							}
						}
						
					}else{
						//新增卡信息
						map.put("mpiId", mpiId);
						// An unmatched card is tagged with this entry's mpiId and sent to the card
						// service with op 0. The response map is not inspected.
						Map<String,Object> req = new HashMap<String,Object>();
						res = new HashMap<String,Object>();
						req.put("body", map);
						req.put("op", "0");
						System.out.println("新增卡信息：");
						System.out.println(req);
						cardService.doSave(req, res, ctx);
					}
				}
			}
			if(persondata.get("certificates")!=null){
				newCertificates = (List<Map<String, Object>>) persondata.get("certificates");
				//mpi数据库中已有的证件信息
				List<Map<String,Object>> certificates = certificatesDao.find(fields);
				Map<String,Map<String,Object>> mpiCertificates = new HashMap<String, Map<String,Object>>();
				for(Map<String,Object> map : certificates){
					map = SchemaUtil.getSimpleValue(map);
					mpiCertificates.put(map.get("certificateTypeCode")+"_"+map.get("certificateNo"), map);
				}
				// newCertificates 和数据库中已有的比较，判断是新增还是更新
				for(Map<String,Object> map : newCertificates){
					// Certificates follow the same keying, comparison and save rules as cards,
					// using certificate type code and number.
					String key = map.get("certificateTypeCode")+"_"+map.get("certificateNo");
					if(mpiCertificates.containsKey(key)){
						//更新证件信息
						
						Map<String,Object> certificateRec = mpiCertificates.get(key);
						map = MPIUtil.filterNulForMap(map);
						//对比是否有信息变更，有则更新，无则不做处理
						for(String field : map.keySet()){
							if(!Objects.equals(certificateRec.get(field), map.get(field))){
								certificateRec.putAll(map);
								System.out.println("更新证件信息：");
								System.out.println(certificateRec);
								certificatesDao.update(certificateRec);
								break;
							}
						}
						
					}else{
						//新增证件信息
						map.put("mpiId", mpiId);
						Map<String,Object> req = new HashMap<String,Object>();
						res = new HashMap<String,Object>();
						req.put("body", map);
						req.put("op", "0");
						System.out.println("新增证件信息：");
						System.out.println(req);
						certificateService.doSave(req, res, ctx);
					}
				}
			}
			// Reached only if both passes finish, so card and certificate changes commit together.
			if(t.isActive()) t.commit();// 提交事物
		}catch(Exception e){
			// Any exception from either pass undoes this transaction's writes and ends the run
			// without rethrowing.
			if(t.isActive()) t.rollback();//回滚事物
			logger.error("异步更新(新增)卡信息(证件信息)异常",e);  
		}finally{
			if(session.isOpen()) session.close();
		}
		System.out.println("******************************");
	}
	
	/**
	 * Signs the context in as the system user with the first of its role tokens. A
	 * ControllerException from the lookup is printed, and the result is true whenever a user was
	 * obtained.
	 */
	private boolean authorization(Context ctx){
        User u = null;
		try {
			u = UserController.instance().get("system");
	        Object[] urs = u.getUserRoleTokens().toArray();
	        ctx.put("$userRoleToken", urs[0]);
		}catch (ControllerException e) {
			e.printStackTrace();
		}
        if(u != null) {
        	ctx.putCtx("user", u);
            return true;
        }else{
        	return false;
        }
	}

}
