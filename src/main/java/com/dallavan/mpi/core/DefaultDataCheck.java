/*
 * Validates and corrects an incoming person record before it is written, mutating the request map
 * in place. execute runs schema code checks and drops invalid sub-table entries. It then applies
 * the switches loaded once from mpiDataCheck.dic into the static dataCheck map: ID validation, the
 * ID-or-card rule, and birthday and sex derived from the ID. Last, checkWeight asks the
 * DefaultWeight configuration whether the remaining fields carry enough weight; failures raise
 * MPIException 3002, config errors 5002.
 */
package com.dallavan.mpi.core;

import com.dallavan.mpi.MPIEntryName;
import com.dallavan.mpi.dic.MultiFields;
import com.dallavan.mpi.solr.DataNormalizeException;
import com.dallavan.mpi.solr.Field;
import com.dallavan.mpi.util.DataValidateException;
import com.dallavan.mpi.util.MPIUtil;
import com.dallavan.mpi.util.SchemaUtil;

import ctd.resource.ResourceCenter;
import ctd.validator.ValidateException;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import wl.zs.utils.DateUtils;
import wl.zs.utils.TypeValueUtil;

/**
 * 对写入数据项进行检查、校正
 *
 */
@SuppressWarnings("unchecked")
public class DefaultDataCheck implements IDataCheck {

	private static final Logger logger = LoggerFactory.getLogger(DefaultDataCheck.class);

	//默认权重配置
	private static IWeight weight = new DefaultWeight();

	/**
	 * Shared by all instances and filled lazily by loadCheckFile; values come from
	 * Boolean.parseBoolean, so only the text true (in any case) turns a check on.
	 */
	private static Map<String, Boolean> dataCheck = new HashMap<String,Boolean>();

	@Override
	public void execute(Map<String, Object> request) throws MPIException {
		//数据校验
		try {
			SchemaUtil.checkCodeValue(MPIEntryName.MPI_DemographicInfo, request);
		} catch (ValidateException e) {
			throw new MPIException(3002, e.getValidMessage());
		}
		//子表校验，无效子表直接移除
		for(String field : MultiFields.multiFieldsList){
			// Sub-table lists are edited through the iterator so entries can be removed mid-loop;
			// a list left empty is removed from the request altogether.
			if(request.get(field) != null){
				List<Map<String,Object>> list = (List<Map<String,Object>>)request.get(field);
				Iterator<Map<String,Object>> it = list.iterator();
				while(it.hasNext()){
					Map<String,Object> data = it.next();
					try {
						SchemaUtil.checkRequestData(MultiFields.multiFieldsTable.get(field), data);
					} catch (ValidateException e) {
						logger.error("Data check error,{},requestData:{}",e.getValidMessage(),request);
						it.remove();
					}
				}
				if(list.isEmpty()){
					request.remove(field);
				}
			}
		}
		//非校验、自动校正处理开关
		try {
			// A file with no item elements leaves the map empty, so it is read again on every call
			// and all switch-controlled checks are skipped.
			if(dataCheck.isEmpty()){
				loadCheckFile();
			}
		} catch (ConfigFileParseException e) {
			throw new MPIException(5002, e.getMessage());
		}
		if(dataCheck.isEmpty()){ //未配置校验则不进行校验
			return;
		}
		//身份证验证
		boolean checkIdCard = dataCheck.get("checkIdCard");
		// An invalid ID number is logged and removed rather than rejected, so the card check below
		// and the weight check then treat it as absent.
		if(checkIdCard){
			String idCard = (String)request.get("idCard");
			try {
				if(idCard != null){
					MPIUtil.validateIDCard(idCard);
				}
			} catch (DataValidateException e) {
				logger.error("IdCard validate failed.{},idCard:{}",e.getMessage(),idCard);
				//idCard校验失败则从requestData中移除
				request.remove("idCard");

			}
		}
		//卡
		boolean checkCard = dataCheck.get("checkCard");
		if(checkCard){
			String idCard = (String)request.get("idCard");
			List<Map<String,Object>> cards = (List<Map<String,Object>>)request.get("cards");
			// An empty ID string counts as missing, so an ID removed above plus no cards fails
			// here.
			if((idCard == null || "".equals(idCard)) && (cards == null || cards.size() == 0)){
				throw new MPIException(3002, "IdCard and cardNo must have one");
			}
		}
		//生日
		boolean checkBirthday = dataCheck.get("checkBirthday");
		if(checkBirthday){
			String idCard = (String)request.get("idCard");
			if(idCard != null){
				try {
					// idCard15To18 is applied first; the fixed offsets below then read characters
					// 6–9 as the year, 10–11 as the month, 12–13 as the day and 14–16 as a
					// sequence whose parity gives the sex.
					idCard = MPIUtil.idCard15To18(idCard);
				} catch (DataNormalizeException e) {
					throw new MPIException(3002, e.getMessage());
				}
				//生
				String birthday = TypeValueUtil.getStringValue(request.get("birthday"));
				int year = Integer.parseInt(idCard.substring(6, 10));
				int month = Integer.parseInt(idCard.substring(10, 12));
				int day = Integer.parseInt(idCard.substring(12, 14));
				Calendar c = Calendar.getInstance();//可以对每个时间域单独修改
				c.set(year, month - 1, day);// month从0开始
				//验证和作出适当的调整
				if(MPIUtil.dateCompare(DateUtils.toDate(birthday), c.getTime()) != 0){
					request.put("birthday", c.getTime());
				}
				//性别
				String sexCode;
				// For example, a sequence of 123 gives 123 % 2 = 1, so sexCode becomes 1 and any
				// other submitted value is replaced.
				Integer code = Integer.parseInt(idCard.substring(14, 17)) % 2;
				if (code == 1) {
	                sexCode = "1";
	            } else {
	            	sexCode = "2";
	            }
				String sex = (String)request.get("sexCode");
				if(!sexCode.equals(sex)){
					request.put("sexCode",sexCode);
				}
			}
		}
		//权重配置项及权重百分比验证
		if(!checkWeight(request, weight)){
			throw new MPIException(3002, "The request Data weight is not enough."+"RequsetData:"+request);
		}

	}

	/**
	 *
	 * 加载配置文件
	 * @throws ConfigFileParseException
	 */
	public static void loadCheckFile() throws ConfigFileParseException{
		File file = null;
		String filePath = "/mpi/dic/mpiDataCheck.dic";
		try {
			file = ResourceCenter.load("classpath:",filePath, false).getFile();
		} catch (IOException e) {
			throw new ConfigFileParseException("加载配置文件失败:" + filePath, e);
		}
		Document doc = null;
		try {
			SAXReader oReader = new SAXReader();
			//禁止解析外部实体
			try {
				oReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				oReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				logger.warn("Disable external entities failed.", e);
			}
			doc = oReader.read(file);
		} catch (DocumentException e) {
			throw new ConfigFileParseException("Parse [" + filePath + "] failed.", e);
		}
		Element rootEle = doc.getRootElement();
		List<Element> eles = rootEle.selectNodes("item");
		for(Element e : eles){
			String key = e.attributeValue("key");
			String text = e.attributeValue("text");
			dataCheck.put(key, Boolean.parseBoolean(text));
		}
	}

	/**
	 * 权重百分比验证
	 * @param data requestData
	 * @param weight 权重配置
	 * @return 权重是否达到基准值
	 */
	private boolean checkWeight(Map<String,Object> data,IWeight weight){
		try {
			weight.refresh();
		} catch (ConfigFileParseException e) {
			e.printStackTrace();
			return true; //加载失败不进行判断
		}
		//String类型权重累计
		float sum = 0;
		//获取权重累计
		for(String key : data.keySet()){
			Field f = weight.getField(key);
			if(f == null)
				continue;
			if(f.hasStringWeight()){
				float pw = f.getWeight(Field.Type.string);
				// Any single string-weighted field at or above the datum accepts the request on
				// its own; lighter ones accumulate. With the default datum of 80, fields of 30 and
				// 50 sum to 80 and pass.
				if(pw < weight.getDatumn()){
					sum += pw;
				}
				else
					return true;
			}
		}
		//分组累计
		List<Map<String,Object>> groupList = weight.getGroups();
		for(Map<String,Object> map : groupList){
			List<Field> fields = (List<Field>) map.get("fields");
			boolean belonged = true;
			for(Field f : fields){
				Object value = data.get(f.getName());
				if(value == null){
					belonged = false;
					break;
				}else{
					continue;
				}
			}
			if(!belonged) //下一组
				continue;
			float fieldWeight = Float.parseFloat(String.valueOf(map.get("weight")));
			// The stored weight is a per-field share, so weight times size restores the group's
			// remainder after its string-weighted fields: a group of 60 with one 20-weight field
			// and one unlisted field adds 20 × 2 = 40, making 60 with that field's own 20.
			sum += fieldWeight * fields.size();
		}
		if(sum < weight.getDatumn()){
			return false;
		}
		return true;
	}

}
