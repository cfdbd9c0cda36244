/*
 * Serves the settings for key-point log error alerts and a few index operations. doSave writes the
 * email, errorCount and checkDate values into the property elements of the loggerErrorHolder bean
 * in the Spring schedule XML on the classpath. It saves that file, then copies the same values
 * into the LoggerErrorHolder singleton, which doLoad reads back. doQueryLogger fetches a log
 * record from the core2 Solr core by actionId, and doRemove deletes an index entry by id from a
 * chosen core. getXML and refresh both resolve the same classpath file and store it in the shared
 * file field.
 */
package com.dallavan.mpi.service;

import com.dallavan.mpi.core.LoggerErrorHolder;
import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.server.MPIServiceException;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;
import com.dallavan.mpi.solr.session.Session;
import com.dallavan.mpi.solr.session.SolrSessionFactory;
import com.dallavan.mpi.util.SchemaUtil;

import ctd.resource.ResourceCenter;
import ctd.service.core.ServiceException;
import ctd.util.S;
import ctd.util.context.Context;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocumentList;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class MPILoggerErrorService extends MPIAbstractService {
    /**
     * Classpath location of the Spring schedule XML that holds the loggerErrorHolder bean; getXML
     * reads it and refresh writes it.
     */
    private String xml = "/mpi/spring/spring-schedule.xml";

    /**
     * Set by getXML and again by refresh to the resolved file; it is an instance field, so calls
     * on the same instance share it.
     */
    private File file;

    /**
     * 关键点日志错误 - 保存参数
     */
    public void doSave(Map<String, Object> req, Map<String, Object> res, Context ctx) throws MPIServiceException {
    	Map<String, Object> body = (Map<String, Object>)req.get("body");
    	try {
    		Document doc = getXML();
    		// A missing or unparsable file makes getXML return null, so the request ends with code
    		// 3002 instead of an exception.
    		if(doc == null || doc.getRootElement() == null) {
    			res.put("code", 3002);
    			res.put("msg", "保存失败!");
    			return;
    		}
    		Element root = doc.getRootElement();
    		// If no top-level element has id loggerErrorHolder this is null and the next line
    		// throws, which the catch reports as error 4000.
    		Element holderNode = getBeanEl(root, "loggerErrorHolder");
    		List<Element> list = holderNode.elements();
			// Only child elements whose name attribute is email, errorCount or checkDate get a
			// value; addAttribute replaces an existing value attribute.
			for (Element el : list) {
				String name = el.attributeValue("name");
				if (name.equals("email")) {
					el.addAttribute("value", (String)body.get("email"));
				}else if(name.equals("errorCount")){
					el.addAttribute("value",body.get("errorCount").toString());
				}else if(name.equals("checkDate")){
					el.addAttribute("value",body.get("checkDate").toString());
				}
			}
			// The XML is written before the singleton is updated, so the file and the in-memory
			// values agree only after both steps succeed.
			refresh(doc);
			//更新值到单例
			LoggerErrorHolder holder = LoggerErrorHolder.instance();
			holder.setEmail((String)body.get("email"));
			// errorCount and checkDate must arrive as Integer for these casts; for the XML they
			// are only turned into text with toString.
			holder.setErrorCount((Integer)body.get("errorCount"));
			holder.setCheckDate((Integer)body.get("checkDate"));
    	}catch(Exception e) {
    		throw new MPIServiceException(4000, "保存失败!", e);
    	}
    }

    /**
     * 关键点日志错误 - 日志查询
     */
    public void doQueryLogger(Map<String, Object> req, Map<String, Object> res, Context ctx) throws MPIServiceException {
   
    	String pKey = (String)req.get("pkey");
    	Map<String, Object> queryField = new HashMap<String, Object>();
        queryField.put("recordId", pKey);
        
        Session session = null;
        try {
            session = SolrSessionFactory.instance().openSession("core2");
            // the key is escaped so it is matched as a plain value
            SolrQuery param = new SolrQuery("actionId : "
                    + (pKey == null ? null : ClientUtils.escapeQueryChars(pKey)));
            
            QueryResponse qr = session.query(param);
            SolrDocumentList list = qr.getResults();
            
            List<Map<String, Object>> body = new ArrayList<Map<String, Object>>();
            // Multi-valued Solr fields are collapsed to their first element so the form gets
            // scalar values; empty lists are kept as they are.
            for (Map<String, Object> map : list) {
                Map<String, Object> flattened = new HashMap<String, Object>();
                for (String key : map.keySet()) {
                    Object value = map.get(key);
                    if (value instanceof List) {
                        List<String> l = (List)value;
                        if (l.size() > 0)
                            value = l.get(0);
                    }
                    flattened.put(key, value);
                }
                body.add(flattened);
            }
            // Only the first matching document is returned; with no match, get(0) throws and the
            // catch reports error 4000.
            res.put("body", SchemaUtil.setDictionaryMassageForForm(body.get(0),
                    "mpi.schema.MPI_Logger"));
        }
        catch (Exception e) {
            throw new MPIServiceException(4000, "查询关键点日志失败", e);
        }
        finally {
            // Closing in finally releases the session whether or not the query succeeded.
            if (session != null) {
                session.close();
            }
        }
    }

    private void refresh(Document doc) {
        try {
            // Resolves the same classpath file again and overwrites it; an IOException is only
            // printed, so doSave carries on and still updates the singleton.
            file = ResourceCenter.load("classpath:", xml, false).getFile();
            XMLHelper.putDocument(file, doc);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关键点日志错误 - 加载参数
     */
    public void doLoad(Map<String, Object> req, Map<String, Object> res, Context ctx) throws MPIServiceException {
    	// Answers from the singleton, not the XML file, so it shows what doSave last set or the
    	// holder's own initial values.
    	LoggerErrorHolder holder = LoggerErrorHolder.instance();
    	Map<String, Object> body = new HashMap<String, Object>();
    	body.put("email", holder.getEmail());
    	body.put("errorCount", holder.getErrorCount());
    	body.put("checkDate", holder.getCheckDate());
    	res.put("body", body);
    }
    
    private Document getXML() {
    	Document doc = null;
    	try {
    		SAXReader reader = new SAXReader();
            file = ResourceCenter.load("classpath:", xml, false)
                    .getFile();
            doc = reader.read(file);
    	}catch(IOException e) {
    		e.printStackTrace();
    	} catch (DocumentException e) {
			e.printStackTrace();
		}
    	return doc;
    }
    
    /**
     * Searches only the direct children of the root and returns the first with a matching id
     * attribute, or null.
     */
    private Element getBeanEl(Element rootEl, String id) {
    	List<Element> list = rootEl.elements();
    	Element el = null;
    	for(Element e : list) {
    		if(id.equals(e.attributeValue("id"))) {
    			el = e;
    			break;
    		}
    	}
    	return el;
    }
    /**
     * Delete By Id.
     * Service:删除索引
     */
    @SuppressWarnings("unchecked")
    public void doRemove(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
    	Map<String, Object> body = (Map<String, Object>)req.get("body");
    	String mpiId = (String)body.get("mpiId");
    	String solrCore = (String)body.get("solrCore");
    	// An empty mpiId ends the request with code 4000 before any Solr work; solrCore is passed
    	// on unchecked.
    	if(S.isEmpty(mpiId)){
        	res.put("code", 4000);
        	res.put("msg", "非法的请求，没有查询条件");
        	return;
        }
    	MPISolrOperation solr = new MPISolrOperation();
    	try {
			solr.remove(mpiId, solrCore);
			// The delete takes effect only after commit; close in finally runs even when remove or
			// commit fails.
			solr.commit();
		} catch (MPIException e) {
			throw new ServiceException("删除索引失败",e);
		}finally {
			solr.close();
		}
    }
    
}
