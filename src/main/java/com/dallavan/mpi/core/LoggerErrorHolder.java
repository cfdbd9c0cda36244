/*
 * Settings bean for error-alert emails: a recipient, an error-count threshold, a check interval in
 * hours and the time the last alert went out. instance() looks it up once as the
 * "loggerErrorHolder" context bean. Nothing here counts errors or sends mail; callers read and
 * update these values.
 */
package com.dallavan.mpi.core;

import ctd.util.AppContextHolder;

import java.util.Date;

/**
 * 
 * Description 错误设置,当出现错误多的时候，通过邮件的形式通知
 *
 */
public class LoggerErrorHolder {
	
	// 错误报警邮件接受者
	private String email;
	
	// 限定的错误记录数
	private Integer errorCount;
	
	// 间隔检查时间, 单位：小时
	private Integer checkDate;
	private static LoggerErrorHolder lh;
	
	// 上一次发送报警邮件的时间
	private Date lastSendEmail;

	public static LoggerErrorHolder instance() {
		if (lh == null) {
			lh = (LoggerErrorHolder) AppContextHolder.getBean("loggerErrorHolder");
		}
		return lh;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setErrorCount(Integer errorCount) {
		this.errorCount = errorCount;
	}

	public Integer getErrorCount() {
		return errorCount;
	}

	public void setCheckDate(Integer checkDate) {
		this.checkDate = checkDate;
	}

	public Integer getCheckDate() {
		return checkDate;
	}

	public void setLastSendEmail(Date lastSendEmail) {
		this.lastSendEmail = lastSendEmail;
	}

	public Date getLastSendEmail() {
		return lastSendEmail;
	}
	
}
