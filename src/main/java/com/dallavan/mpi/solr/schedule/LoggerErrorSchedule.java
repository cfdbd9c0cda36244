/*
 * Runs a scheduled check that counts failed requests logged in core2 during the last checkDate
 * hours. When that count reaches the configured error threshold, it emails each configured
 * address, at most once per window. The addresses, window, threshold and last send time all come
 * from the LoggerErrorHolder singleton, and sendEmail updates the last send time there.
 */
package com.dallavan.mpi.solr.schedule;

import com.dallavan.mpi.core.LoggerErrorHolder;
import com.dallavan.mpi.solr.embadded.SolrException;
import com.dallavan.mpi.solr.session.Session;
import com.dallavan.mpi.solr.session.SolrSessionFactory;

import ctd.util.AppContextHolder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.mail.internet.MimeMessage;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocumentList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

@SuppressWarnings("unchecked")
public class LoggerErrorSchedule {
	private Logger logger = LoggerFactory.getLogger(LoggerErrorSchedule.class);
	
	private JavaMailSenderImpl mailSender;

	public LoggerErrorSchedule() {
	}

	public void execute() throws SolrException {
		if (!AppContextHolder.isReady()) {
			return;
		}
		LoggerErrorHolder lh = LoggerErrorHolder.instance();
		String email = lh.getEmail();
		// With no address configured, the Solr query is skipped entirely.
		if (email == null || "".equals(email)) {
			return;
		}
		this.checkErrorCount(lh);
	}

	public void checkErrorCount(LoggerErrorHolder lh) {
		StringBuffer sb = new StringBuffer();
		Integer time  = lh.getCheckDate();
		Calendar ca = Calendar.getInstance();
		// The start of the window is checkDate hours before now, so a value of 24 covers the last
		// day.
		ca.add(Calendar.HOUR_OF_DAY, -time);
		// The pattern quotes a backslash before each colon, so times come out as HH\:mm\:ss. That
		// escapes the colons for the Solr query parser, and a literal Z follows.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH'\\':mm'\\':ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("US"));
		sb.append("requestResult : failed AND requestDate :[")
			.append(sdf.format(ca.getTime())).append(" TO ")
			.append(sdf.format(new Date())).append("]");
		Session session = null; 
		try {
			session = SolrSessionFactory.instance().openSession("core2");
			SolrQuery param = session.createQuery();
			param.setQuery(sb.toString());
			QueryResponse qr = session.query(param);
			SolrDocumentList list = qr.getResults();
			long count = list.getNumFound();
			// The threshold is inclusive: a count equal to errorCount still sends mail.
			if(count < lh.getErrorCount()){
				return ;
			}
			//发送e-mail
			this.sendEmail(lh,count);
		}catch(Exception e){
			logger.error("MPI Logger error check failed.", e);
		}finally{
			if(session != null){
				session.close();
			}
		}
		
	}

	public void sendEmail( LoggerErrorHolder lh, long count) {
		String email = lh.getEmail();
		Date lastTime = lh.getLastSendEmail();
		Date nowTime = new Date();
		// With checkDate 24, the window is 24*60*60*1000 = 86,400,000 ms. The product only becomes
		// long at the final 1000L.
		long windowMillis = lh.getCheckDate().intValue()*60*60*1000L;
		if(lastTime == null || nowTime.getTime() - lastTime.getTime() > windowMillis){
			try {
				// Addresses are split on commas without trimming, and each address gets its own
				// message.
				String[] emails = email.split(",");
				for (String emailAddress : emails) {
					MimeMessage mime = mailSender.createMimeMessage();
					MimeMessageHelper mimeHelper = new MimeMessageHelper(mime, true);
					mimeHelper.setTo(emailAddress);
					mimeHelper.setFrom(mailSender.getUsername());
					mimeHelper.setSentDate(new Date());
					mimeHelper.setSubject("MPI错误日志提醒");
					StringBuffer text = new StringBuffer();
					text.append("MPI错误日志已经达到").append(count).append("超过设置错误数量").append(lh.getErrorCount().toString()).append(".   特此发送邮件提醒.");
					mimeHelper.setText(text.toString());
					mailSender.send(mime);
					this.logger.info("send email [{}] success.", emailAddress);
				}
			} catch (Exception e) {
				logger.error("send e-mail failed.", e);
				// Returning here leaves lastSendEmail unchanged, so the next run tries again.
				// Addresses already reached before the failure will then receive the mail a second
				// time.
				return;
			}
			// The send time is stamped only after every address has been sent, and it starts the
			// next window.
			lh.setLastSendEmail(new Date());
		}
		
	}

	public void setMailSender(JavaMailSenderImpl mailSender) {
		this.mailSender = mailSender;
	}

	public JavaMailSenderImpl getMailSender() {
		return mailSender;
	}

}
