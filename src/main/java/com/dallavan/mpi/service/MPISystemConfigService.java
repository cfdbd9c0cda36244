/*
 * Reads and writes the MPI system parameters and data-check switches, which live in XML dictionary
 * and schema files on the classpath. doSave first writes the submitted values into the
 * mpiSystemConfig dictionary through changeConfig. For card number, address and contact number
 * settings it then sets the alias of the matching item in the demographic schemas and reloads
 * them. doQuery returns the stored values per schema item plus a webservice URL verified by a live
 * call. doQueryCheckData and doSaveCheckData convert the check switches between the file's
 * true/false text and the form's 1/0, and saving reloads DefaultDataCheck; setServletContext
 * supplies the context path used in the URLs.
 */
package com.dallavan.mpi.service;

import com.dallavan.mpi.core.ConfigFileParseException;
import com.dallavan.mpi.core.DefaultDataCheck;
import com.dallavan.mpi.util.SchemaUtil;

import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.support.XMLDictionary;
import ctd.resource.ResourceCenter;
import ctd.schema.Schema;
import ctd.schema.SchemaController;
import ctd.schema.SchemaItem;
import ctd.service.core.ServiceException;
import ctd.util.context.Context;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.rpc.client.RPCServiceClient;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.ServletContextAware;

public class MPISystemConfigService extends MPIAbstractService implements
        ServletContextAware {
    Logger logger = LoggerFactory.getLogger(MPISystemConfigService.class);

    /**
     * Web application context path, set by setServletContext and inserted between host and
     * /services in the webservice URLs.
     */
    private String contextPath;

    /**
     * 参数设置 - 保存参数
     * mpi.schema.MPI_SystemConfig
     */
    public void doSave(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
    	try {
    		Schema sc = SchemaController.instance().get("mpi.schema.MPI_SystemConfig");
    		Map<String, Object> data = (Map<String, Object>) req.get("body");
    		// Writing the dictionary comes first, so the alias updates below run only after every
    		// submitted key has been stored.
    		changeConfig(data);
    		for (SchemaItem item : sc.getItems()) {
    			String key = item.getId();

    			// wsPath is a computed field returned by doQuery, not a stored setting, so it is
    			// skipped here as in changeConfig.
    			if ("wsPath".equals(key))
    				continue;
    			Object value = data.get(key);
    			// indexOf is a substring test, so every schema item whose id contains cardNo
    			// triggers this; the alias is the display text of the submitted code, not the code
    			// itself.
    			if (key.indexOf("cardNo") >= 0) {
    				String cardType = item.toDisplayValue(value);
    				changeSchema("cardNo", cardType, "mpi.schema.MPI_DemographicInfo");
    				// Both schemas carry a cardNo item, so the chosen card type gets the same
    				// alias in each.
    				changeSchema("cardNo", cardType, "mpi.schema.MPI_ChangeLog");
    			}
    			if (key.indexOf("address") >= 0) {
    				String addressType = item.toDisplayValue(value);
    				changeSchema("address", addressType, "mpi.schema.MPI_DemographicInfo");
    			}
    			if (key.indexOf("contactNo") >= 0) {
    				String contactType = item.toDisplayValue(value);
    				changeSchema("contactNo", contactType, "mpi.schema.MPI_DemographicInfo");
    			}
    		}
    	} catch (Exception e) {
    		throw new ServiceException(e);
    	}
    }

    /**
     * 参数设置 - 加载参数
     * mpi.schema.MPI_SystemConfig
     */
    public void doQuery(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
        try {
            Schema sc = SchemaController.instance().get(
                    "mpi.schema.MPI_SystemConfig");
            Dictionary dic = DictionaryController.instance().get(
                "mpi.dic.mpiSystemConfig");
            Map<String, Object> data = new HashMap<String, Object>();

            for (SchemaItem item : sc.getItems()) {
                String key = item.getId();
                // Items with no entry in the dictionary are left out of the response rather than
                // sent as null.
                String value = dic.getText(key);

                if (value == null)
                    continue;
                // Coded items are sent as a key/text pair so the form gets both the stored code
                // and its display text.
                if (item.isCodedValue()) {
                    Map<Object, Object> dicValue = new HashMap<Object, Object>();
                    dicValue.put("key", value);
                    dicValue.put("text", item.toDisplayValue(value));
                    data.put(key, dicValue);
                }
                else
                    data.put(key, value);
            }
            // pkey is expected as host:port, e.g. example:8080; checkWebservice needs the part
            // after the colon.
            String host = (String)req.get("pkey");
            data.put("wsPath", checkWebservice(host));
            res.put("body", data);
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }
    }
    
    /**
     * 参数设置 - 查询数据校验设置
     * 设置项:mpi.schema.MPI_CheckDataConfig
     */
    public void doQueryCheckData(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException{
    	try{
    		Element rootEle = this.getConfigFile("/mpi/dic/mpiDataCheck.dic").getRootElement();
    		Map<String, Object> body = new HashMap<String, Object>();
			// Each item's key maps to 1 when its text parses as true, ignoring case, and to 0 for
			// anything else, including a missing text.
			List<Element> eles = rootEle.selectNodes("item");
			for(Element e : eles){
				String key = e.attributeValue("key");
				String text = e.attributeValue("text");
				if(Boolean.parseBoolean(text)){
					text = "1";
				}else{
					text = "0";
				}
				body.put(key, text);
			}
			res.put("body", SchemaUtil.setDictionaryMassageForForm(body,
                    "mpi.schema.MPI_CheckDataConfig"));
    	}catch(Exception e){
    		logger.error("query check data failed.", e);
    		throw new ServiceException("获取配置文件出错!",e);
    	}
    }
    /**
     * 参数设置 - 保存数据校验设置
     */
    public void doSaveCheckData(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException{
    	Map<String, Object> body = (Map<String, Object>)req.get("body");
    	try{
    		XMLDictionary dic = (XMLDictionary) DictionaryController.instance().get("mpi.dic.mpiDataCheck");
    		Document doc = dic.getDefineDoc();
    		// Dots in the dictionary id become slashes, e.g. mpi.dic.mpiDataCheck gives
    		// mpi/dic/mpiDataCheck.dic, the file that queryCheckData and the check rules read.
    		String dicPath = ResourceCenter.getAbstractClassPath("mpi.dic.mpiDataCheck".replace(".", "/") + ".dic");
    		for(String key : body.keySet()){
    			String text = (String)body.get(key);
    			// Any value other than the string 1 is saved as false; a non-String value makes
    			// the cast fail and the save report an error.
    			text = "1".equals(text) ? "true" : "false" ;
    			// A key not present in the dictionary makes findDicItem return null and the next
    			// call throw, which is reported as the save error.
    			Element e = findDicItem(doc, key);
    			e.addAttribute("text", text);
    		}
    		// Writing to the absolute classpath path updates the dictionary file in place.
    		File file = new File(dicPath);
    		XMLHelper.putDocument(file, doc);
    		// Reloading makes the running data-check rules pick up the new switches.
    		DefaultDataCheck.loadCheckFile();
    	}catch(Exception e){
    		logger.error("save check data failed.", e);
    		throw new ServiceException("保存检验规则出错!",e);
    	}
    }
    /**
     * 获得配置文件document
     */
    public Document getConfigFile(String filePath) throws ConfigFileParseException{
    	// Loading and parsing fail with separate ConfigFileParseException messages, so the cause
    	// shows whether the file could not be resolved or could not be parsed.
    	File file = null;
		 try{
		        file = ResourceCenter.load("classpath:", filePath, false).getFile();
		 }catch(IOException e){
			 throw new ConfigFileParseException("加载配置文件失败:" + filePath, e);
		 }
		 try{
		     SAXReader reader = new SAXReader();
		     return reader.read(file);
		 }catch(DocumentException e){
			 throw new ConfigFileParseException("Parse [" + filePath + "] failed.", e);
		 }
    }
    private void changeSchema(String id, String type, String schema)
            throws ServiceException{
        try {
            // Dots become slashes, e.g. mpi.schema.MPI_ChangeLog gives
            // mpi/schema/MPI_ChangeLog.sc.
            String path = schema.replace(".", "/") + ".sc";
            File docFile = ResourceCenter.load("classpath:", path, false).getFile();
            Document doc = XMLHelper.getDocument(docFile);
            // The id is spliced into the XPath; callers here pass only the fixed ids cardNo,
            // address and contactNo. A missing item gives null and the following call throws.
            Element item = (Element)doc.selectSingleNode("/entry/item[@id='"
                    + id + "']");
            item.addAttribute("alias", type);
            XMLHelper.putDocument(docFile, doc);
            // Reloading after the write lets later SchemaController lookups see the new alias.
            SchemaController.instance().reload(schema);
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    private void changeConfig(Map<String, Object> data) throws ServiceException{
        try {
            XMLDictionary dic = (XMLDictionary)DictionaryController.instance().get(
                "mpi.dic.mpiSystemConfig");
            Document doc = dic.getDefineDoc();
            String path = "mpi/dic/mpiSystemConfig.dic";            
            File file = ResourceCenter.load("classpath:", path, false).getFile();
            // Every submitted key except wsPath must exist as an item in the dictionary and carry
            // a String value, or the loop throws and the file is not written.
            for (String key : data.keySet()) {
            	if(key.equals("wsPath"))
            		continue;
                String value = (String)data.get(key);
                Element e = findDicItem(doc, key);
                e.addAttribute("text", value);
            }
            XMLHelper.putDocument(file, doc);
            // Reloading the dictionary makes doQuery and other readers see the saved texts.
            DictionaryController.instance().reload("mpi.dic.mpiSystemConfig");
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    // finds /dic/item with the given key without building an XPath from request data
    private Element findDicItem(Document doc, String key) {
        Element root = doc.getRootElement();
        // A root not named dic yields null, just like a missing key; key matching is exact and
        // case-sensitive.
        if (root == null || !"dic".equals(root.getName()))
            return null;
        List<Element> items = root.elements("item");
        for (Element item : items) {
            String itemKey = item.attributeValue("key");
            if (itemKey != null && itemKey.equals(key))
                return item;
        }
        return null;
    }

    private String checkWebservice(String host) {
        // The port is the second colon-separated part; a host without a colon throws here, which
        // doQuery reports as a ServiceException.
        String port = host.split(":")[1];
        // Only one to five digits up to 65535 pass, e.g. 8080; 99999 and 80a return the failure
        // text without any network call.
        if (!port.matches("\\d{1,5}") || Integer.parseInt(port) > 65535)
            return "webService连接失败";
        // The probe always goes to localhost on the given port, while the URL returned on success
        // keeps the host as given.
        String probeHost = "localhost:" + port;
        String probeUrl = new StringBuffer("http://").append(probeHost).append(contextPath)
                .append("/services/mpiService?wsdl").toString();
        try {
            RPCServiceClient serviceClient = new RPCServiceClient();
            Options options = serviceClient.getOptions();

            EndpointReference targetEPR = new EndpointReference(probeUrl);

            options.setTo(targetEPR);
            // A getMPIID request for a fixed id; only whether the reply contains success matters,
            // not its content.
            Object[] executeArgs = new Object[] { "<request action=\"getMPIID\" client=\"system\"><person><mpiId>110</mpiId></person></request>" };
            Class[] classes = new Class[] { String.class };
            QName executeOp = new QName("http://ws.server.mpi.dallavan.com",
                    "execute");
            String res = (String)serviceClient.invokeBlocking(executeOp,
                executeArgs, classes)[0];
            if (res.indexOf("success") < 0)
                return "webService连接失败";
            return new StringBuffer("http://").append(host).append(
                contextPath).append("/services/mpiService?wsdl").toString();
        }
        catch (AxisFault e) {
            return "webService连接失败";
        }

    }

    public void setServletContext(ServletContext servletContext) {
        // Spring calls this because the class is ServletContextAware; until then contextPath is
        // null.
        contextPath = servletContext.getContextPath();
    }

}
