/*
 * Reads named configuration values as properties of the organ registered under Constants.ORG, with
 * typed readers parsing the string.
 */
package com.dallavan.mpi.util;

import com.dallavan.mpi.Constants;

import ctd.account.organ.Organ;
import ctd.account.organ.OrganController;
import ctd.controller.exception.ControllerException;

public class AppConfigHolder {

	/**
	 * 读取字符串配置值
	 */	
	public static String stringValue(String name){
		try {
			Organ organ = OrganController.instance().get(Constants.ORG);
			 return (String)organ.getProperty(name);
		} catch (ControllerException e) {
			e.printStackTrace();
		} 
		// A ControllerException from the lookup yields null.
		return null;
	}
	
	/**
	 * 读取整形配置值
	 */
	public static int intValue(String name){
		return Integer.valueOf(stringValue(name));
		
	}
	/**
	 * 读取浮点型配置值
	 */
	public static float floatValue(String name){
		return Float.valueOf(stringValue(name));
	}
	
	/**
	 * 读取布尔类型配置值
	 */
	public static boolean booleanValue(String name){
		// Boolean.valueOf never throws: null, or any text other than true in any letter case,
		// gives false.
		return Boolean.valueOf(stringValue(name));
	}
	
}
