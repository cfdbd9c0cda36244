/*
 * Turns search arguments into a weighted SolrQuery. setData normalizes ID numbers in an entity map
 * and replaces queryArgs with QueryParamBuild's result; getSolrQuery then combines getQueryStr,
 * getFields, getSorts, paging and getFilterStr. getQueryStr writes one boosted clause per argument
 * that appears in indexSchema and has a Field in weight, adds pinyin alternatives and date
 * formatting from the weight settings, then appends group clauses. weight and indexSchema must be
 * set before getQueryStr or getDelayFields run, since both dereference them.
 */
package com.dallavan.mpi.solr;

import com.dallavan.mpi.core.IWeight;
import com.dallavan.mpi.dic.SpecialChar;
import com.dallavan.mpi.util.MPIUtil;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.solr.client.solrj.SolrQuery;

import wl.zs.utils.Hanzi2PinyinTool;
import wl.zs.utils.TypeValueUtil;

/**
 * Solr Request包装类，主要用于将检索参数按相关性进行调整：<br>
 * 将相应的检索条件分别根据分组的不同进行处理<br>
 */
public class MPIRequest {
	/**
	 * Splits a value into whitespace-separated tokens; makeQuery writes one clause per token.
	 */
	private Pattern pattern = Pattern.compile("\\S+");

	private String fields;

	private List<String> fieldList = new ArrayList<String>();

	private String sort = "";

	private String queryStr;

	private Map<String, Object> queryArgs = new HashMap<String, Object>();
	
	private Object data;

	private int start;

	private int rows = 20;

	private String filterStr;

	private Map<String, String> filterArgs = new HashMap<String, String>();

	private IWeight weight;

	private QueryOperation queryOperation;

	private Map<String, String> indexSchema;

	/**
	 * When true, fields flagged delayed in weight are left out of getQueryStr and can be fetched
	 * through getDelayFields instead.
	 */
	private boolean strict = true;

	private String client;
	
	private boolean createWhenNull = false;

	public boolean needLifeCycle() {
		return needLifeCycle;
	}

	public void setNeedLifeCycle(boolean needLifeCycle) {
		this.needLifeCycle = needLifeCycle;
	}

	private boolean needLifeCycle = false;
	
	private String action;

	/**
	 * @return 是否采用即时处理
	 */
	public boolean isStrict() {
		return strict;
	}

	/**
	 * 设置是否采用即时处理,默认：true.<br>	
	 * 如果未采用即时处理，延迟处理的权重字段仍会引入主查询条件.
	 * @param strict
	 */
	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	/**
	 * @return 返回值字段列表
	 */
	public String getFields() {
		// Returns "*" when nothing was requested; otherwise the raw fields string and then each
		// fieldList entry, joined by commas, with the leading comma dropped when fields is null.
		if (null==fields && 0 == fieldList.size()){
			return "*";
		}else{
			StringBuilder sb = new StringBuilder();
			if (null!=fields){
				sb.append(fields);
			}
			for(String field :fieldList){
				sb.append(",").append(field);
			}
			return (sb.length()>0 && sb.charAt(0)==',')?sb.substring(1):sb.toString();
		}
	}

	/**
	 * 设置返回值字段列表
	 * @param fields
	 */
	public void setFields(String fields) {
		// Each comma-separated name is also appended to fieldList; fields must not be null, since
		// StringTokenizer rejects it.
		this.fields = fields;
		StringTokenizer st = new StringTokenizer(fields,",");
		while(st.hasMoreTokens()){
			fieldList.add(st.nextToken());
		}
	}
	
	public void addField(String field){
		fieldList.add(field);
	}
	
	public List<String> getFieldList() {
		return fieldList;
	}

	public void setFieldList(List<String> fieldList) {
		this.fieldList = fieldList;
	}

	/**
	 * 获取返回值排序形式
	 * @return 排序形式
	 */
	public String getSort() {
		return sort;
	}
	
	public List<SolrQuery.SortClause> getSorts(){
		// Each comma-separated entry becomes a clause: text up to the first dot is dropped, and a
		// trailing " asc" or " desc" sets the order, ascending by default. For "p.age desc,name"
		// this yields age descending, then name ascending.
		List<SolrQuery.SortClause> sclist = new ArrayList<SolrQuery.SortClause>();
		if(sort==null || sort.equals("")){
			return sclist;
		}else{
			StringTokenizer st = new StringTokenizer(this.sort, ",");
			while(st.hasMoreTokens()){
				String str=st.nextToken();
				int i=str.indexOf(".");
				if (i>0) {
					str = str.substring(i+1);
				}
				if(str.endsWith(" asc")){
					str = str.substring(0, str.indexOf(" asc"));
					sclist.add(new SolrQuery.SortClause(str, SolrQuery.ORDER.asc));
				}else if(str.endsWith(" desc")){
					str = str.substring(0, str.indexOf(" desc"));
					sclist.add(new SolrQuery.SortClause(str, SolrQuery.ORDER.desc));
				}else{
					sclist.add(new SolrQuery.SortClause(str, SolrQuery.ORDER.asc));
				}
			}
			return sclist;
		}
	}
	
	/**
	 * 设置返回值排序形式
	 * @param sort 排序形式
	 */
	public void setSort(String sort) {
		this.sort = sort;
	}

	/**
	 * 获取延迟处理的查询字段
	 * @return 延迟处理的字段
	 */
	public Map<String,Field> getDelayFields(){
		// Uses the same inclusion test as getQueryStr but keeps only delayed fields, so with
		// strict true these are exactly the arguments the query string leaves out.
		Map<String,Field> delayFields =new HashMap<String,Field>();
		for(String name:queryArgs.keySet()){
			Object value=queryArgs.get(name);
			Field f = weight.getField(name);
			if(indexSchema.containsKey(name) && value!=null && f!=null && f.isDelay()){
				delayFields.put(name, f);
			}
		}
		return delayFields;
	}
	
	/**
	 * 获取查询字符串
	 * @return 查询字符串
	 */
	public String getQueryStr() {
		StringBuilder sb = new StringBuilder();
		if (null!= queryStr){
			sb.append(queryStr);
		}
		
		// Clauses are joined by " AND " only for QueryOperation.AND; otherwise they are joined by
		// a space and their combination is left to q.op in getSolrQuery.
		String op = " ";
		if (QueryOperation.AND.equals(queryOperation)){
			 op = " " + QueryOperation.AND + " ";
		}
		
		for(String name:queryArgs.keySet()){
			Object value=queryArgs.get(name);
			// An argument is used only if it is in indexSchema, has a non-null value and a Field
			// in weight, and is either not delayed or strict is off.
			if(indexSchema.containsKey(name) && value!=null && weight.getField(name)!=null && (!strict || !weight.getField(name).isDelay())){
				// For a list, each element is tokenized and boosted with the same weights, and the
				// element clauses are joined by op.
				if (value instanceof List){
					float[] w = getWeightValue(name);
					StringBuilder s = new StringBuilder();
					for(String str : (List<String>)value){
						s.append(makeQuery(op, name, SpecialChar.replaceStr(str), w));
					}
					if (s.length()>0){
						if (sb.length()>0){
							sb.append(op);
						}
						sb.append(s);
					}
				}else if(value != null && value.toString().length() != 0){
					String fieldType = indexSchema.get(name);
					StringBuilder s ;
					float[] wv = getWeightValue(name);
					// Date fields get one clause with the formatted date and only the first
					// weight; other values are converted to a string, passed through
					// SpecialChar.replaceStr and tokenized.
					if ("date".equals(fieldType)){
						s = makeDateQuery(name, value, wv[0]);
					}else{
						String v = TypeValueUtil.getStringValue(value); 
						s = makeQuery(op, name, SpecialChar.replaceStr(v), wv);		
					}
					if (s!=null && s.length()>0){
						if (sb.length()>0){
							sb.append(op);
						}
						sb.append(s);
						
					}
				}
			}
		}
		// Group clauses come after all single-field clauses.
		makeGroupQuery(sb,op);
		return sb.toString();
	}

	/**
	 * 对分组的查询条件进行处理
	 * @param sb
	 */
	private void makeGroupQuery(StringBuilder sb,String op) {
		// Each group map carries a "weight" and a "fields" list. A group is written only when
		// every one of its fields is in indexSchema and has a non-null argument; its values are
		// then ANDed inside parentheses and the whole group gets the group weight, whatever op is.
		List<Map<String, Object>> groupList = this.weight.getGroups();
		for (Map<String, Object> map : groupList) {
			Object weight = map.get("weight");
			@SuppressWarnings("unchecked")
			List<Field> fields = (List<Field>) map.get("fields");
			StringBuilder argsBuilder = new StringBuilder();
			
			boolean belonged = true;
			for (Field f : fields) {
				Object key = f.getName();
				Object value = queryArgs.get(key);
				if (!(indexSchema.containsKey(key)&& value!=null)){
					belonged = false;
					break;
				}
			}
			
			if (belonged) {
				for (Field f : fields) {
					Object key = f.getName();
					Object value = queryArgs.get(key);
					String fieldType =  indexSchema.get(key);
					if ("date".equalsIgnoreCase(fieldType)){
						StringBuilder dateBuilder = makeDateQuery(key.toString(),value,0);
						// makeDateQuery ends with a "^0.0" boost; cutting from the last "^"
						// removes it so only the group weight applies.
						if (dateBuilder.length()>0)
							argsBuilder.append(" ").append(QueryOperation.AND).append(" ").append(dateBuilder.delete(dateBuilder.lastIndexOf("^"), dateBuilder.length()));
						continue;
					}
					if (value != null && value.toString().length() > 0) {
						// Non-date values are used whole, not split into tokens, and get no boost
						// of their own.
						argsBuilder.append(" ").append(QueryOperation.AND).append(" ").append(key).append(":").append(SpecialChar.replaceStr(value));
					}
				}
				// The separator before a group is added only after another clause.
				if (sb.length()>0){
					sb.append(op);
				}	
				// Deleting the length of AND plus two spaces removes the leading " AND ": for a:1
				// and b:2 with group weight w the result is "(a:1 AND b:2)^w".
				sb.append("(").append(argsBuilder.delete(0, QueryOperation.AND.toString().length()+2)).append(")").append("^").append(weight);
			}
		}
	}
	/**
	 * 单个字段条件设定
	 * 
	 * @param op
	 *            查询字段间逻辑运算
	 * @param field
	 *            字段
	 * @param q
	 *            字段值
	 * @param weight
	 *            字段权重
	 */
	private StringBuilder makeQuery(String op, String field, String q, float[] weight) {
		// Example with op " AND ", field name, q "ab cd" and weights {2.0}: the loop builds " AND
		// (name:ab^2.0) AND (name:cd^2.0)" and the final delete drops the leading op, giving
		// "(name:ab^2.0) AND (name:cd^2.0)". A blank q yields an empty builder.
		Matcher m = pattern.matcher(q);
		StringBuilder sb = new StringBuilder();
		while (m.find()){
			sb.append(op).append("(").append(field).append(":").append(m.group()).append("^").append(weight[0]);
			// A second weight means a pinyin weight is set: the clause gets an OR alternative on
			// the field's _pinyin companion boosted by weight[1].
			if(weight.length == 2){
				// The pinyin is built from the whole value (a list's element), not the current token,
				// so it repeats in every token's clause.
				String pinyin = Hanzi2PinyinTool.getRawPinyinString(q,"|");
				if(pinyin.length()>0){
					sb.append(" ").append(QueryOperation.OR).append(" ").append(field+"_"+Field.Type.pinyin).append(":").append(SpecialChar.replaceStr(pinyin)).append("^").append(weight[1]);
				}
			}
			sb.append(")");
		}
		return  (sb.length()>0)?sb.delete(0, op.length()):sb;
	}
	
	/**
	 * Returns an empty builder for null or an empty string; a Date or String is formatted by
	 * MPIUtil.formatIndexDate, and any other type fails the String cast.
	 */
	private StringBuilder makeDateQuery(String field, Object q, float weight){
		StringBuilder sb = new StringBuilder();
		if(q == null || "".equals(q)){
			return sb;
		}else{
			if(q instanceof java.util.Date){
				q = MPIUtil.formatIndexDate((java.util.Date)q);
			}else{
				q=MPIUtil.formatIndexDate((String)q);
			}
			return sb.append(field).append(":").append(q).append("^").append(weight);
		}
	}

	/**
	 * 获取字段权重设置，字段未设置时权重为0<br/>
	 * 同时设置了汉字与拼音权重时，返回两者的差值及较小者；
	 * 只设置拼音权重时汉字权重取1。
	 * @param name 字段名称
	 * @return 字段权重数组 
	 */
	private float[] getWeightValue(String name) {
		//判断传入的name是否是设定的拼音的name,如果是，则去掉_pinyin取出字段的拼音权值
		if(name.endsWith("_"+Field.Type.pinyin.toString())){
			String shortName = name.substring(0,name.indexOf("_"));
			Field f = this.weight.getField(shortName);
			if (f != null && f.hasPinyinWeight()){
				return new float[] { f.getWeight(Field.Type.pinyin)};
			}
		}
		//返回字段的权重值，如果字段未设置则为0
		Field f = weight.getField(name);
		if (f==null){
			return new float[] { 0 };
		}
		float pw = f.getWeight(Field.Type.pinyin);
		float sw = f.getWeight(Field.Type.string);
		// With both weights set, string 3 and pinyin 5 give {3, 2}, while string 5 and pinyin 2
		// also give {3, 2}. Per token, makeQuery boosts the string clause with the first value and
		// the pinyin alternative with the second.
		if (f.hasPinyinWeight() && f.hasStringWeight()){
			if (pw>sw){
				return new float[] { sw, pw-sw };
			}else{
				return new float[] { sw-pw, pw };
			}
		}
		if (f.hasPinyinWeight()) {
			// Pinyin alone keeps the string clause at weight 1; a Field with neither weight gets
			// {0}.
			return new float[] { 1, pw };
		}
		if (f.hasStringWeight()) {
			return new float[] { sw };
		}
		return new float[] { 0 };
	}

	/**
	 * 设置查询字符串 该字符串为solr语句
	 * 
	 * @param queryStr
	 *            查询字符串
	 */
	public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	/**
	 * 将查询字段添加到查询参数中
	 * 
	 * @param name
	 *            查询字段
	 * @param value
	 *            字段值
	 */
	public void addQueryArg(String name, Object value) {
		
		// Arguments are mirrored into data, creating a map when data is null, so getData sees
		// them; data that is not a map is left alone.
		if(data == null){
			data = new HashMap<String, Object>();
		}
		if(data instanceof Map){
			Map<String, Object> inner = (Map<String, Object>) data;
			inner.put(name, value);
		}
		queryArgs.put(name, value);
	}
	
	/**
	 * 将指定查询字段删除
	 * @param name 查询字段名
	 */
	public void removeArg(String name){
		// Removes the argument from queryArgs only; a copy mirrored into data stays.
		queryArgs.remove(name);
	}

	/**
	 * 获取查询字段map对象
	 * 
	 * @return 查询字段
	 */
	public Map<String, Object> getQueryArgs() {
		return queryArgs;
	}

	/**
	 * 设置查询字段map对象
	 * 
	 * @param queryArgs
	 *            查询字段
	 */
	public void setQueryArgs(Map<String, Object> queryArgs) {
		// A later setData replaces this map.
		this.queryArgs = queryArgs;
	}

	/**
	 * 获取查询起始行
	 * 
	 * @return 查询起始行
	 */
	public int getStart() {
		return start;
	}

	/**
	 * 设置查询起始行
	 * 
	 * @param start
	 *            查询起始行
	 */
	public void setStart(int start) {
		this.start = start;
	}

	/**
	 * 获取查询行数
	 * 
	 * @return 查询行数
	 */
	public int getRows() {
		return rows;
	}

	/**
	 * 设置查询行数
	 * 
	 * @param rows
	 *            查询行数
	 */
	public void setRows(int rows) {
		this.rows = rows;
	}

	/**
	 * 获取过滤查询字符串
	 * @return 过滤查询字符串
	 */
	public String getFilterStr() {
		// Example: filterStr null, filterArgs {a:1, b:2} and queryOperation AND give "a:1 AND
		// b:2", in the map's iteration order; with no operation a space separates them.
		if(filterStr == null && filterArgs.size() == 0){
			return "";
		}else{
			StringBuilder sb = new StringBuilder();
			if (null!= filterStr){
				sb.append(filterStr);
			}
			for(String name:filterArgs.keySet()){
				if(sb.length()>0){
					sb.append(queryOperation==null?" ":" " + queryOperation + " ");
				}
				sb.append(name).append(":").append(filterArgs.get(name));
			}
			return (sb.length()>0 && sb.charAt(0)==' ')?sb.substring(1):sb.toString();
		}
	}
	
	/**
	 * 获取请求传递的查询实体
	 * @return 查询实体
	 */
	public Object getData(){
		return data;
	}

	/**
	 * 设置查询的实体参数，按配置对身份证号码进行15位到18位的转换，并生成查询参数
	 * @param data
	 */
	public void setData(Object data) throws DataNormalizeException{
		// Conversion runs when the mpi.dic.mpiDataCheck dictionary is absent or its checkIdCard
		// text parses as true, and a null text parses as false. Afterwards queryArgs is replaced
		// by QueryParamBuild's result, dropping anything added earlier with addQueryArg, while
		// data that is not a map leaves queryArgs unchanged.
		if (data instanceof Map) {
		 
			Dictionary checkDic;
			try {
				checkDic = DictionaryController.instance().get("mpi.dic.mpiDataCheck");
			} catch (ControllerException e) {
				throw new DataNormalizeException(e.getMessage(),e);
			}  
			if (checkDic != null) {
				Boolean checkIdCard = Boolean.parseBoolean(checkDic.getText("checkIdCard"));
				if (checkIdCard) {
					idCard15To18((Map<String,Object>)data);
				}
			}else {
				idCard15To18((Map<String,Object>)data);
			}
			
			queryArgs = QueryParamBuild.getQueryParam((Map<String,Object>)data);
		}
		this.data = data;
	}
	/**
	 * 15位身份证号码转换成18位
	 */
	private void idCard15To18(Map<String, Object> data) throws DataNormalizeException {
		// An invalid top-level idCard lets MPIUtil.idCard15To18's DataNormalizeException
		// propagate, unlike certificate entries below; an empty idCard is removed.
		String idCard = (String) data.get("idCard");
		if (idCard != null) {
			if(idCard.length() > 0){
				String converted = MPIUtil.idCard15To18(idCard);
				data.put("idCard",converted);
			}else{
				data.remove("idCard");
			}
		}
		// Blank certificate numbers are dropped; type "01" numbers are converted, and an entry
		// that fails conversion is dropped. When the map had no idCard, each converted "01" number
		// is written to idCard, so the last one wins.
		if(data.get("certificates")!=null) {
			@SuppressWarnings("unchecked")
			List<Map<String,Object>> certificates = (List<Map<String,Object>>)data.get("certificates");
			Iterator<Map<String,Object>> it = certificates.iterator();
			while(it.hasNext()){
				Map<String,Object> certificate = it.next();
				String id = (String)certificate.get("certificateNo");
				if(id==null || id.trim().length()==0){
					it.remove();
					continue;
				}
				if("01".equals(certificate.get("certificateTypeCode"))){
					String converted ;
					try {
						converted = MPIUtil.idCard15To18(id);
					} catch (DataNormalizeException e) {
						it.remove();
						continue;
					}
					certificate.put("certificateNo",converted);
					if(idCard==null){
						data.put("idCard", converted);
					}
				}
			}
			// An emptied list is removed rather than left empty in the map.
			if(certificates.size()==0){
				data.remove("certificates");
			}else{
				data.put("certificates",certificates);
			}
		}
		
		// Contacts are cleaned the same way but never fill idCard.
		if(data.get("contacts")!=null) {
			@SuppressWarnings("unchecked")
			List<Map<String,Object>> contacts = (List<Map<String,Object>>)data.get("contacts");
			Iterator<Map<String,Object>> it = contacts.iterator();
			while(it.hasNext()){
				Map<String,Object> contact = it.next();
				String id = (String)contact.get("certificateNo");
				if(id==null || id.trim().length()==0){
					it.remove();
					continue;
				}
				if("01".equals(contact.get("certificateTypeCode"))){
					String converted ;
					try {
						converted = MPIUtil.idCard15To18(id);
					} catch (DataNormalizeException e) {
						it.remove();
						continue;
					}
					contact.put("certificateNo",converted);
				}
			}
			if(contacts.size()==0){
				data.remove("contacts");
			}else{
				data.put("contacts",contacts);
			}
		}
	}

	/**
	 * 获取SolrQuery对象
	 * 
	 * @return 返回SolrQuery对象
	 */
	public SolrQuery getSolrQuery() {
		SolrQuery query = new SolrQuery();
		query.setQuery(getQueryStr());
		query.setFields(getFields());
		query.setSorts(getSorts());
		query.setStart(start);
		query.setRows(rows);
		query.setFilterQueries(getFilterStr());
		// q.op is set only when an operation was chosen; otherwise the space-joined clauses are
		// combined by Solr's own setting.
		if (queryOperation!=null){
			query.set("q.op", queryOperation.toString());
		}
		return query;
	}

	/**
	 * 添加过滤查询字段
	 * @param name 字段名称
	 * @param value 字段值
	 */
	public void addFilterStr(String name, String value) {
		filterArgs.put(name, value);
	}

	/**
	 * 设置过滤查询字符串
	 * @param filterStr
	 */
	public void setFilterStr(String filterStr) {
		this.filterStr = filterStr;
	}

	/**
	 * 获取过滤查询字段map对象
	 * @return 过滤查询字段map对象
	 */
	public Map<String, String> getFilterArgs() {
		return filterArgs;
	}

	/**
	 * 设置过滤查询字段map对象
	 * @param filterArgs 过滤查询字段map对象
	 */
	public void setFilterArgs(Map<String, String> filterArgs) {
		this.filterArgs = filterArgs;
	}

	/**
	 * 获取权值设置封装对象
	 * @return 权值设置封装对象
	 */
	public IWeight getWeight() {
		return weight;
	}

	/**
	 * 设置权值设置封装对象
	 * @param weight 权值设置封装对象
	 */
	public void setWeight(IWeight weight) {
		this.weight = weight;
	}

	/**
	 * 获取查询策略 AND、OR
	 * @return 查询策略
	 */
	public QueryOperation getQueryOperation() {
		return queryOperation;
	}

	/**
	 * 设置查询策略
	 * @param queryOperation
	 */
	public void setQueryOperation(QueryOperation queryOperation) {
		this.queryOperation = queryOperation;
	}

	/**
	 * 获取索引schema
	 */
	public Map<String, String> getIndexSchema() {
		return indexSchema;
	}
	public void setIndexSchema(Map<String, String> indexSchema) {
		this.indexSchema = indexSchema;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}
	public boolean isCreateWhenNull() {
		return createWhenNull;
	}

	public void setCreateWhenNull(boolean createWhenNull) {
		this.createWhenNull = createWhenNull;
	}

	/**
	 * 设置查询操作字符串
	 * @param action
	 */
	public void setAction(String action) {
		this.action = action;
		
	}

	/**
	 * 获取查询操作字符串
	 * @return
	 */
	public String getAction() {
		return this.action;
	}
}
