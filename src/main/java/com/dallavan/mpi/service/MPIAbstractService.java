/*
 * Dispatches a service call through reflection to a method chosen by the request's action value.
 * execute checks that action is present, records the caller's address from the HTTP request, and
 * then builds the method name and the argument list. getMethod finds the method on the runtime
 * class or its superclasses and caches it. Subclasses add handlers named do plus the capitalized
 * action, taking (Map, Map, Context), and may read the client address stored on the instance.
 */
package com.dallavan.mpi.service;

import com.dallavan.mpi.MPIEntryName;
import com.dallavan.mpi.handler.IMPIRequestHandler;

import ctd.service.core.ServiceException;
import ctd.service.dao.DBService;
import ctd.util.context.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPIAbstractService extends DBService implements MPIEntryName{
	Logger logger = LoggerFactory.getLogger(MPIAbstractService.class);
	
	public static final String P_ACTION = "action";
	
	protected IMPIRequestHandler updateIndexHandler;
	
	private IMPIRequestHandler getParentMPIHandler;
	
	protected IMPIRequestHandler getMPIHandler;
	
	/**
	 * Keyed by class name, method name and parameter type names.
	 */
	private Map<String,Method> methodCache = new ConcurrentHashMap<String,Method>();
	
	private String clientIpAddress;
	
	public void execute(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
		logger.info(req.toString());
		
		String action = (String)req.get(P_ACTION);
		
		// A missing or blank action is answered with code 4000 instead of an exception.
		if(action == null || action.trim().length() == 0){

			logger.error("Mandatory property missing: [{}].",P_ACTION);
			res.put("code", 4000);
			
			res.put("msg", "非法的请求，操作参数"+P_ACTION+"未找到。");
			return;
		}

		List<Object> parameters = new ArrayList<Object>(5);
		parameters.add(req);
		parameters.add(res);
		parameters.add(ctx);
		
		// Runs before invoke so the handler can read getClientIpAddress for this request.
		setClientIpAddress(ctx);
		
		try {

			invoke(action, parameters,this);

		} catch (Exception e) {
			
			// Reflection failures and exceptions thrown by the handler itself, which arrive
			// wrapped in InvocationTargetException, all surface as ServiceException.
			throw new ServiceException(e);
		} 
	}
	
	/**
	 * 通过反射来调用action对应的方法
	 * @param action
	 * @param parameters
	 * @param service
	 * @throws IllegalArgumentException
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	private void invoke(String action,List<Object> parameters,MPIAbstractService service)
			throws IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
			// For example, action "save" becomes doSave.
			StringBuffer methodName = new StringBuffer("do");
			
			methodName.append(Character.toUpperCase(action.charAt(0)));
			
			methodName.append(action.substring(1));
			
			invokeServiceMethod(service, methodName.toString(), parameters);
	}
	
	/**
	 * 通过方法名和参数反射调用方法
	 * @param service
	 * @param methodName
	 * @param parameters
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	private void invokeServiceMethod(MPIAbstractService service,String methodName, List<Object> parameters)
			throws NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
	
		List<Class<?>> parameterTypes = new ArrayList<Class<?>>(parameters.size() + 1);

		for(Object obj : parameters){

			// A Context is looked up by its runtime class and every other argument as Map, so a
			// handler's third parameter must match that runtime class, because getDeclaredMethod
			// matches types exactly.
			if(obj instanceof Context)
				parameterTypes.add(obj.getClass());
			else 
				parameterTypes.add(Map.class);
		}

		Method method = getMethod(service.getClass(),methodName,parameterTypes.toArray(new Class<?>[parameterTypes.size()]));

		method.invoke(service, parameters.toArray(new Object[parameters.size()]));
	}
	
	/***
	 * 通过类反射获取方法的扩展方式，可以支持访问基类的方法
	 * @param clazz
	 * @param methodName
	 * @param parameterTypes
	 * @return
	 * @throws NoSuchMethodException
	 */
	private Method getMethod(Class<?> clazz, String methodName,Class<?>... parameterTypes) throws NoSuchMethodException {

		StringBuilder key = new StringBuilder(clazz.getName());

		key.append(".").append(methodName).append("(");

		for(Class<?> cls : parameterTypes)
			key.append(cls.getName()).append(",");
		
		// Drops the trailing comma, giving for example
		// com.dallavan.mpi.service.MPIAddressService.doSave(java.util.Map,java.util.Map,<context
		// class>).
		key.deleteCharAt(key.length()-1).append(")");

		Method method = methodCache.get(key.toString());

		if(method != null)
			return method;
		
		try {

			method = clazz.getDeclaredMethod(methodName, parameterTypes);
			
		} catch (NoSuchMethodException e) {

			// If the method is not declared here, the search retries on the superclass, and
			// rethrows once Object has been searched.
			if(clazz.getSuperclass() == null){

				throw e;
			}
			
			method = getMethod(clazz.getSuperclass(), methodName,parameterTypes);
		}

		// Allows private or protected handlers to be invoked.
		method.setAccessible(true);

		// A method found on a superclass is cached under the subclass key, so later calls skip the
		// walk.
		methodCache.put(key.toString(), method);
		
		return method;
	}

	public IMPIRequestHandler getUpdateIndexHandler() {
		return updateIndexHandler;
	}

	public void setUpdateIndexHandler(IMPIRequestHandler updateIndexHandler) {
		this.updateIndexHandler = updateIndexHandler;
	}

	public IMPIRequestHandler getGetMPIHandler() {
		return getMPIHandler;
	}

	public void setGetMPIHandler(IMPIRequestHandler getMPIHandler) {
		this.getMPIHandler = getMPIHandler;
	}

	public IMPIRequestHandler getGetParentMPIHandler() {
		return getParentMPIHandler;
	}

	public void setGetParentMPIHandler(IMPIRequestHandler getParentMPIHandler) {
		this.getParentMPIHandler = getParentMPIHandler;
	}

	public String getClientIpAddress() {
		return clientIpAddress;
	}

	/**
	 * Expects the servlet request in the context under $httpRequest. Proxy headers are checked in
	 * order, skipping empty or "unknown" values, before falling back to the socket address. The
	 * header value is kept as is, so x-forwarded-for may hold a comma-separated list.
	 */
	public void setClientIpAddress(Context ctx) {
		
		HttpServletRequest request = (HttpServletRequest) ctx.get("$httpRequest");

		String ip = request.getHeader("x-forwarded-for");
		
		if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip))
			ip = request.getHeader("Proxy-Client-IP");

		if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip))
			ip = request.getHeader("WL-Proxy-Client-IP");

		if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip))
			ip = request.getRemoteAddr();
		
		this.clientIpAddress = ip;
	}
}
