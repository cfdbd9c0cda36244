/*
 * Runs each handler request through one sequence. handleRequest creates a Solr operation object
 * and, for TransactionSupportable handlers, begins a Hibernate transaction on the context's
 * "$dbSession" if none is active. It then strips empty or stop-listed card and certificate numbers
 * from map request data and calls the subclass's handle. Unless the handler is ReadOnly, success
 * flushes the session and commits an active transaction, while a caught exception rolls it back
 * and reaches the caller as a RequestHandleException. The Solr operation is closed in every
 * outcome, and subclasses read the stored handler context for their query weight.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.util.context.Context;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 请求处理器的基类。
 */
public abstract  class MPIRequestHandlerBase implements IMPIRequestHandler{
	private static final Logger logger = LoggerFactory.getLogger(MPIRequestHandlerBase.class);
	private IHandlerContext handlerContext;

	public abstract void handle(MPIRequest request,MPIResponse response,MPISolrOperation solrOperation,Context ctx) throws RequestHandleException,MPIException;
	
	@Override
	public void handleRequest(MPIRequest request, MPIResponse response, Context ctx) throws RequestHandleException {
		MPISolrOperation solrOperater = new MPISolrOperation();
		// Decided once so the success path and both failure paths agree on whether to touch the
		// transaction.
		boolean readOnly = this instanceof ReadOnly;
		try{
			Session session = (Session)ctx.get("$dbSession");
			//只有实现TransactionSupportable接口的，才会开启事务
			if(this instanceof TransactionSupportable){
				Transaction trx = session.getTransaction();
				if(!trx.isActive()){
					session.beginTransaction();
				}
			}
			// Filtering runs before handle and mutates the request data in place, so subclasses
			// never see the entries removed here.
			this.filterData(request);
			this.handle(request, response, solrOperater, ctx);
			// Flush sends pending changes before commit; the open check is repeated because the
			// session may be null when the context holds none.
			if(!readOnly){
				if(session != null && session.isOpen())
					session.flush();
				if (session != null && session.isOpen()) {
	                Transaction trx = session.getTransaction();
	                if(trx.isActive())
	                    trx.commit();
				}
			}
		}catch(RequestHandleException e){
			if(!readOnly){
				Session session = (Session)ctx.get("$dbSession");
				if (session != null && session.isOpen()) {
	                Transaction trx = session.getTransaction();
	                if(trx.isActive())
	                	trx.rollback();
				}
			}
			throw e;
		}catch(Exception e){
			if(!readOnly){
				Session session = (Session)ctx.get("$dbSession");
				if (session != null && session.isOpen()) {
	                Transaction trx = session.getTransaction();
	                if(trx.isActive())
	                	trx.rollback();
				}
			}
			throw new RequestHandleException(e.getMessage(), e);
		}finally{
			// Runs on success and after rollback alike, so each request's Solr operation is
			// released.
			solrOperater.close();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void filterData(MPIRequest request) throws ControllerException {
		Object data = request.getData();
		if(data instanceof Map){
			Map<String,Object> mpiData = (Map<String, Object>) data;
			this.filterCards(mpiData);
			this.filterCertificates(mpiData);
		}
	}

	@SuppressWarnings("unchecked")
	private void filterCards(Map<String, Object> mpiData) throws ControllerException {
		// An absent or empty stop list disables card filtering entirely.
		Dictionary dic = DictionaryController.instance().get("mpi.dic.stopCards");
		if(dic == null || dic.itemsList().isEmpty()){
			return ;
		}
		if(mpiData.containsKey("cardNo")){
			String cardNo = (String) mpiData.get("cardNo");
			// Numbers are trimmed before the stop-list lookup: " 12345 " is removed when "12345"
			// is a stop-list item. A null or empty number is removed as well.
			if(StringUtils.isEmpty(cardNo) || dic.getItem(cardNo.trim()) != null){
				logger.warn("[cardNo] is empty.");
				mpiData.remove("cardNo");
			}
		}
		List<Map<String,Object>> cards = (List<Map<String, Object>>) mpiData.get("cards");
		if(cards == null || cards.isEmpty()){
			return ;
		}
		Iterator<Map<String, Object>> it = cards.iterator();
		// The iterator's remove lets entries be dropped while walking the list.
		while (it.hasNext()) {
			Map<String, Object> card = it.next();
			String cardNo = (String) card.get("cardNo");
			if(StringUtils.isEmpty(cardNo) || dic.getItem(cardNo.trim()) != null){
				logger.warn("[cardNo] is empty with type [{}].",card.get("cardTypeCode"));
				it.remove();
			}
		}
		// An emptied list is removed, so handlers see a missing key rather than an empty list.
		if(cards.isEmpty()){
			mpiData.remove("cards");
		}
	}
	
	@SuppressWarnings("unchecked")
	private void filterCertificates(Map<String, Object> mpiData) throws ControllerException {
		Dictionary dic = DictionaryController.instance().get("mpi.dic.stopCertificates");
		if(dic == null || dic.itemsList().isEmpty()){
			return ;
		}
		if(mpiData.containsKey("certificateNo")){
			String certificateNo = (String) mpiData.get("certificateNo");
			// Unlike card numbers, certificate numbers are looked up in the stop list without
			// trimming.
			if(StringUtils.isEmpty(certificateNo) || dic.getItem(certificateNo) != null){
				logger.warn("[certificateNo] is empty.");
				mpiData.remove("certificateNo");
			}
		}
		List<Map<String,Object>> certificates = (List<Map<String, Object>>) mpiData.get("certificates");
		if(certificates == null || certificates.isEmpty()){
			return ;
		}
		Iterator<Map<String, Object>> it = certificates.iterator();
		while (it.hasNext()) {
			Map<String, Object> certificate = it.next();
			String certificateNo = (String) certificate.get("certificateNo");
			if(StringUtils.isEmpty(certificateNo) || dic.getItem(certificateNo) != null){
				logger.warn("[certificateNo] is empty with type [{}].",certificate.get("certificateTypeCode"));
				it.remove();
			}
		}
		if(certificates.isEmpty()){
			mpiData.remove("certificates");
		}
	}

	@Override
	public IHandlerContext getHandlerContext() {
		return handlerContext;
	}
	@Override
	public void setHandlerContext(IHandlerContext handlerContext) {
		this.handlerContext = handlerContext;
	}
}
