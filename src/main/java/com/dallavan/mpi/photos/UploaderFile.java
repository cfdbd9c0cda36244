/*
 * Accepts multipart photo uploads, stores each file through the saveMPIPhotosHandler bean, and
 * replies with a JSON map of code, msg and body. fileUpload builds the parser, puts the caller's
 * user token in the context, and delegates to startUpload. startUpload reads the fileName form
 * field and saves each file part's bytes under that value as mpiId, inside its own Hibernate
 * session. startUpload returns its errors as an errorInfo map with code 403, which fileUpload
 * copies into code and msg. setFileUploadMaxSize turns a size such as 5M into the per-file byte
 * limit.
 */
package com.dallavan.mpi.photos;

import com.dallavan.mpi.handler.IMPIRequestHandler;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.util.MPIUtil;

import ctd.account.UserRoleToken;
import ctd.mvc.controller.support.FileUploader;
import ctd.mvc.controller.util.UserRoleTokenUtils;
import ctd.util.AppContextHolder;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;
import ctd.util.exception.CodedBaseException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

@SuppressWarnings("deprecation")
public class UploaderFile extends FileUploader{
	private static ObjectMapper jsonMapper = new ObjectMapper();
	private static Log logger = LogFactory.getLog(FileUploader.class);
	/**
	 * Static and replaced on every fileUpload call; startUpload reads it, so it depends on
	 * fileUpload having set it first.
	 */
	private static ServletFileUpload fileUpload;
	/**
	 * Per-file byte limit set by setFileUploadMaxSize; it stays 0 until that setter runs.
	 */
	private static long fileUploadMaxSize;
	 protected void fileUpload(HttpServletRequest request,
	            HttpServletResponse response) throws ServletException,IOException {
		    DiskFileItemFactory factory = new DiskFileItemFactory();
	        // Parts up to 1 MB stay in memory and larger ones are buffered to temporary files. The
	        // whole request is capped at 1024*1024*20 = 20971520 bytes, while each file is capped
	        // by fileUploadMaxSize.
	        factory.setSizeThreshold(1024 * 1024);
	        fileUpload = new ServletFileUpload(factory);
	        fileUpload.setHeaderEncoding("UTF-8");
	        fileUpload.setSizeMax(1024*1024*20);
	        fileUpload.setFileSizeMax(fileUploadMaxSize);
	        int code = 200;
	        String msg = "Success";
	        HashMap<String, Object> res = new HashMap<String, Object>();
	        try {
	            // The caller's token is placed in the context under both $userRoleToken and user
	            // before startUpload runs, because the save handler is given that same context.
	            UserRoleToken token = UserRoleTokenUtils.getUserRoleToken(request);
	            ContextUtils.put("$userRoleToken", token);
	            ContextUtils.put("user", token);
	            HashMap<String, Object> result = startUpload(request);
	            // startUpload reports failures in errorInfo rather than throwing, so its code and
	            // msg replace the 200 and Success defaults while body still carries the result
	            // map.
	            if (result.get("errorInfo") != null) {
	               
	                HashMap<String, Object> errorInfo = (HashMap<String, Object>) result
	                        .get("errorInfo");
	                code = (Integer) errorInfo.get("code");
	                msg = (String) errorInfo.get("msg");
	            }
	            res.put("body", result);
	        } catch (ctd.security.exception.SecurityException e) {
	            code = ctd.security.exception.SecurityException.NOT_LOGON;
	            msg = "NotLogon";
	            logger.error(e.getMessage(), e);
	        } catch (Exception e) {
	            // Only the cause is checked: a wrapped CodedBaseException keeps its own code and
	            // message, and anything else also sets HTTP status 500 along with code 500.
	            Throwable t = e.getCause();
	            if (t instanceof CodedBaseException) {
	                code = ((CodedBaseException) t).getCode();
	                msg = t.getMessage();
	                logger.error(e.getMessage(), e);
	            } else {
	                logger.error(e.getMessage(), e);
	                response.setStatus(500);
	                code = 500;
	                msg = e.getMessage();
	            }
	        }
	        // code and msg are written on success and on each failure path, so the client always
	        // gets a JSON reply.
	        res.put("code", code);
	        res.put("msg", msg);
	        writeToResponse(response,res);
	    }
    @SuppressWarnings("unchecked")
	private HashMap<String,Object> startUpload(HttpServletRequest req){
        HashMap<String, Object> result = new HashMap<String, Object>();
    	// Stays empty until the fileName form field is read, so that field must come before the
    	// file part in the multipart body; a file part that comes first is saved with an empty
    	// mpiId.
    	String fileName="";
    	try {
    		List<FileItem> items=fileUpload.parseRequest(req);
    		for(FileItem item:items){
    			if(item.isFormField()){
    				String field=item.getFieldName();
    				if("fileName".equals(field)){
    					fileName=item.getString();
    				}
    			}else{
    				Map<String,Object> map = new HashMap<String, Object>();
            		map.put("mpiId", fileName);
            		// The whole file is read into a byte array, which becomes the photo value in
            		// the request data.
            		map.put("photo", MPIUtil.input2byte(item.getInputStream()));
            		MPIRequest request = new MPIRequest();
        			request.setData(map);
        			Context ctx = ContextUtils.getContext();
        			SessionFactory sessionFactory= AppContextHolder.getBean("mySessionFactory", SessionFactory.class);
        			// A new session is opened for each file and placed in the context as
        			// $dbSession for the handler; finally closes it even if the save throws.
        			Session session =sessionFactory.openSession();
        			ctx.put("$dbSession", session);
        			IMPIRequestHandler saveMpiPhotos=(IMPIRequestHandler) AppContextHolder.getBean("saveMPIPhotosHandler");
        			MPIResponse res =new MPIResponse();
        			try {
        				saveMpiPhotos.handleRequest(request, res, ctx);
        			} finally {
        				session.close();
        			}
    			}
    		}
    		return result;
        } catch (Exception e) {
            HashMap<String,Object> errorInfo = new HashMap<String, Object>();
            errorInfo.put("code", 403);
            errorInfo.put("msg", e.getMessage());
            result.put("errorInfo", errorInfo);
            logger.error("exception: "+e.getMessage(), e);
        }
        return result;
    
	}
    @SuppressWarnings("unused")
	public void setFileUploadMaxSize(String limitSize) {
        if (StringUtils.isEmpty(limitSize))
            limitSize = "5M";
        fileUploadMaxSize = getByteSizeFromString(limitSize);
    }
    /**
     * Uses the first run of digits followed by m, M, k or K anywhere in s. For example, 512k gives
     * 524288 and 5M gives 5242880. A string with no match, such as 100 or 2G, gives 0.
     */
    private long getByteSizeFromString(String s) {
        long size = 0;
        String unit = "m";
        Pattern p = Pattern.compile("(\\d+)([mMkK])");
        Matcher m = p.matcher(s);
        if (!m.find()) {
            return size;
        }
        int groupCount = m.groupCount();
        if (groupCount == 2) {
            size = Long.parseLong(m.group(1));
            unit = m.group(2).toLowerCase();
            if (unit.equals("m"))
                size *= 1024 * 1024;
            if (unit.equals("k"))
                size *= 1024;
        }
        return size;
    }
    
    private void writeToResponse(HttpServletResponse response,
            HashMap<String, Object> res) {
        // The JSON map is sent with a text/html content type and encoded as UTF-8. A failure while
        // writing is only logged, so the response can be left empty.
        response.setContentType("text/html;charset=UTF-8");
        try {

            OutputStreamWriter out = new OutputStreamWriter(response
                    .getOutputStream(), "utf-8");

            jsonMapper.writeValue(out, res);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

    }
}
