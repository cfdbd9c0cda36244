/*
 * Queries, indexes and deletes Solr documents per core through Session objects that are opened
 * once per core name and cached in solrSessions, which commit and close later walk. Matching
 * starts at oneMatch or TwiceMatch. TwiceMatch splits the query arguments by field weight against
 * the IWeight datum into a high-weight part and a low-weight-plus-groups part, joins them into one
 * OR query string and hands it to match. match then adds delayed-field weights to each hit's score
 * and, in strict mode, drops hits below the datum. index builds SolrInputDocument objects from the
 * core's schema type map, deriving pinyin fields along the way.
 */
package com.dallavan.mpi.solr.embadded;

import com.dallavan.mpi.core.IWeight;
import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.solr.Field;
import com.dallavan.mpi.solr.Field.Type;
import com.dallavan.mpi.solr.MPIIndexSchema;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.QueryOperation;
import com.dallavan.mpi.solr.session.Session;
import com.dallavan.mpi.solr.session.SolrSessionFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;

import wl.zs.utils.Hanzi2PinyinTool;
import wl.zs.utils.TypeValueUtil;

@SuppressWarnings("deprecation")
public class MPISolrOperation {
	
	/**
	 * Sessions keyed by core name. getSolrSession fills it lazily and only ever adds to it, so
	 * commit and close act on every core used so far.
	 */
	private Map<String, Session> solrSessions = new HashMap<String, Session>();

	/**
	 * Opens a session the first time a core is asked for and reuses it afterwards. A failure while
	 * opening is wrapped in MPIException and nothing is cached, so the next call tries again.
	 */
	public Session getSolrSession(String solrCore) throws MPIException {
		Session solrSession = solrSessions.get(solrCore);
		if (solrSession == null) {
			try {
				solrSession = SolrSessionFactory.instance().openSession(solrCore);
			} catch (Exception e) {
				throw new MPIException(e);
			}
			solrSessions.put(solrCore, solrSession);
		}
		return solrSession;
	}
	public List<Map<String, Object>> match(MPIRequest qp, String solrCore) throws MPIException {
		qp.setIndexSchema(MPIIndexSchema.getSchemaTypeMap(solrCore));
		Map<String, Field> delayFields = qp.getDelayFields();
		// 判断当前查询内容
		List<String> delayAddFields = new ArrayList<String>();
		// Delayed fields must come back in each hit to be compared below. Any that were not
		// requested are added and remembered in delayAddFields so they can be removed later; with
		// "*" every stored field is returned anyway.
		if (!qp.getFields().equals("*")) {
			for (String key : delayFields.keySet()) {
				if (!qp.getFieldList().contains(key)) {
					qp.addField(key);
					delayAddFields.add(key);
				}
			}
		} else {
			qp.setFields("*");
		}
		// The score pseudo-field is needed for the threshold test below; the check is a substring
		// test on the field string.
		if(!qp.getFields().contains("score")){
			qp.addField("score");
		}
		
		
		List<Map<String, Object>> res = new ArrayList<Map<String,Object>>();
		QueryResponse qr;
		try {
			qr = getSolrSession(solrCore).query(qp.getSolrQuery());
		} catch (SolrServerException e) {
			throw new MPIException(e);
		}
		// A non-zero status yields an empty list rather than an exception.
		if (qr.getStatus() == 0) {
			SolrDocumentList list = qr.getResults();
			for(Map<String,Object> map:list){
				Float score = (Float)map.get("score");
				if(!delayFields.isEmpty()){
					// 对可能丢失的匹配进行补充
					for(Field f:delayFields.values()){
						String fName= f.getName();
						// A delayed field adds its string weight to the Solr score only when the
						// hit value equals the query argument. For example, a score of 60 plus a
						// weight of 40 gives 100.
						if(map.get(fName) != null && map.get(fName).equals(qp.getQueryArgs().get(fName))){
							score = score+f.getWeight(Type.string);
						}
						// Fields added only for this comparison are stripped, so callers see just
						// the fields they asked for.
						if (delayAddFields.contains(fName)) {
							map.remove(fName);
						}
					}
					map.put("score", score);
				}
				// In strict mode a hit is kept only when its adjusted score reaches the datum;
				// otherwise every hit is kept. Each kept hit is copied into a plain HashMap.
				if((qp.isStrict() && score >= qp.getWeight().getDatumn()) || !qp.isStrict())
				{
					Map<String, Object> m = new HashMap<String, Object>(map);
					res.add(m);
				}
			}
			return res;
		} else {
			return res;
		}
	}
	
	/**
	 * Same query path as match, but without field additions, rescoring or threshold filtering.
	 */
	public List<Map<String, Object>> matchNoStrict(MPIRequest qp, String solrCore) throws MPIException{
		qp.setIndexSchema(MPIIndexSchema.getSchemaTypeMap(solrCore));
		List<Map<String, Object>> res = new ArrayList<Map<String,Object>>();
		QueryResponse qr;
		try {
			qr = getSolrSession(solrCore).query(qp.getSolrQuery());
		} catch (SolrServerException e) {
			throw new MPIException(e);
		}
		if (qr.getStatus() == 0) {
			SolrDocumentList list = qr.getResults();
			for(Map<String,Object> map:list){
				Map<String, Object> m = new HashMap<String, Object>(map);
				res.add(m);
			}
			return res;
		}else{
			return res;
		}
	}

	/**
	 * Returns the first TwiceMatch hit in the order Solr returned it, or null when there is none.
	 */
	public Map<String, Object> oneMatch(MPIRequest qp, String solrCore) throws MPIException {
		List<Map<String, Object>> list = TwiceMatch(qp, solrCore);
		if(list!=null &&list.size()>0){
			return list.get(0);
		}
		return null;
	}

	/**
	 * 两次匹配算法<br>
	 * 1、使用高权重查询<br>
	 * 2、使用低权重查询<br>
	 * 3、返回结果绝对不唯一<br>
	 */
	public List<Map<String, Object>> TwiceMatch(MPIRequest qp, String solrCore) throws MPIException {
		qp.setIndexSchema(MPIIndexSchema.getSchemaTypeMap(solrCore));
		// A caller's AND asks for every given field at once.
		if (qp.getQueryOperation() == QueryOperation.AND) {
			return match(qp, solrCore);
		}
		// 获取高权重的查询条件
		Map<String, Object> params_100 = getQueryMap_100(qp.getQueryArgs(),qp.getWeight());
		// 获取低权重的查询条件
		Map<String, Object> params_90 = getQueryMap_90(qp.getQueryArgs(),qp.getWeight());
		// 查询词语
		StringBuilder queryStr = new StringBuilder();	
		
		if (!params_100.isEmpty()) {
			// 设置高权重查询条件
			qp.setQueryArgs(params_100);
			// 查询词语1
			queryStr.append(qp.getQueryStr());
		}

		
		Map<String, Object> queryMap = new HashMap<String, Object>();
		// Low-weight fields count only if their weights plus complete groups reach the datum.
		// getQueryMap_90 already returns an empty map otherwise, and the isEmpty check covers that
		// case.
		float sumWeight = getWeight(params_90,qp.getWeight());
		float datumnWeight = qp.getWeight().getDatumn();
		if ((!params_90.isEmpty() && sumWeight>=datumnWeight)) {
			// 设置低权重查询条件;
			qp.setQueryArgs(params_90);
			// When the low part only just reaches the datum, every one of its fields must match,
			// so its sub-query string is built with AND.
			if (sumWeight==datumnWeight) {
				qp.setQueryOperation(QueryOperation.AND);
			}
			
			String queryStr_90 = qp.getQueryStr();
			if(queryStr.length()>0){
				// The low part becomes a parenthesised clause after the high part, and the whole
				// string is run with OR below.
				queryStr.append(" (").append(queryStr_90).append(")");
			}else{
				queryStr.append(queryStr_90);
			}
			
			// 补充匹配查询条件
			Map<String, Field> delayFields = qp.getDelayFields();
			// Only delayed fields carry over as query arguments, so match can compare hit values
			// with them. A delayed field missing from params_90 maps to null and never adds
			// weight.
			for(String key:delayFields.keySet()){
				queryMap.put(key, params_90.get(key));
			}
		}

		// With neither a high nor a low part, no query is sent at all.
		if (queryStr.length()==0) {
			return new ArrayList<Map<String,Object>>();
		}
		// The arguments, operation and query string are overwritten on the caller's request object
		// before matching.
		qp.setQueryArgs(queryMap);
		qp.setQueryOperation(QueryOperation.OR);
		qp.setQueryStr(queryStr.toString());
		return match(qp, solrCore);
	}
	
	public void index(final Map<String, Object> params, String solrCore) throws MPIException {
		// Wraps the single map in a one-element list through an anonymous subclass with an
		// initializer block.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(1){
			private static final long serialVersionUID = -6304042785469459508L;
		{this.add(params);}};
		index(list, solrCore);
	}
	
	public void index(List<Map<String, Object>> params, String solrCore) throws MPIException {
		List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>(params.size());
		for(Map<String, Object> map: params){
			SolrInputDocument doc = new SolrInputDocument();
			Map<String, String> typeMap = MPIIndexSchema.getSchemaTypeMap(solrCore);
			for(String fieldName: typeMap.keySet()){
				// 添加索引拼音
				if(fieldName.endsWith("_" + Field.Type.pinyin)&&map.get(fieldName)==null){
					String shortName = fieldName.substring(0,fieldName.length()-Field.Type.pinyin.toString().length()-1);
					Object value = map.get(shortName);
					if (value != null) {
						doc.addField(fieldName,Hanzi2PinyinTool.getRawPinyinString(value.toString(),"|"));
					}
				}
				// 对应字段加入domc
				Object value = map.get(fieldName);
				// Null and empty-string values are left out of the document, which also skips the
				// pinyin field just handled.
				if(value == null || "".equals(value))
					continue;
				String fieldType = typeMap.get(fieldName);
				// 日期类型特殊处理
				if ("date".equals(fieldType) && !(value instanceof Date)) {
					value = TypeValueUtil.getDateValue((String)value);			
					doc.addField(fieldName, value);
					continue;
				}
				// 复制字段转化为list
				if(value instanceof List<?>){
					for(Object subValue: (List<?>)value){
						doc.addField(fieldName, subValue);
					}
					continue;
				}
				// 默认类型保存：int,long等
				doc.addField(fieldName, value);
			}
			docs.add(doc);
		}
		try {
			// All documents go in one save, and nothing is committed until commit runs.
			getSolrSession(solrCore).save(docs);
		} catch (Exception e) {
			throw new MPIException(e);
		}
	}
	
	public void remove(String id, String solrCore) throws MPIException {
		try {
			getSolrSession(solrCore).deleteById(id);
		} catch (Exception e) {
			throw new MPIException(e);
		}
	}
	
	public void remove(List<String> ids, String solrCore) throws MPIException {
		try {
			getSolrSession(solrCore).deleteByIds(ids);
		} catch (Exception e) {
			throw new MPIException(e);
		}
	}
	
	/**
	 * 提交索引;
	 * @throws MPIException 
	 */
	public void commit() throws MPIException{
		// A SolrServerException starts retries that sleep 10, 20, 30 ms and so on. Each failure
		// adds its sleep to i, so after 14 failures i reaches 1050 and the first exception is
		// rethrown. An IOException is rethrown at once, and any rethrow leaves later sessions
		// uncommitted.
		for (Session session : solrSessions.values()) {
			try {
				session.commit(false, false, true);
			} catch (SolrServerException e1) {
				int i = 0; int j = 1;
				while (i < 1000) {
					try {
						Thread.sleep(10 * j);
						session.commit(false, false, true);
						break;
					} catch (Exception e) {
						i = i + 10 * j;
						j++;
					}
				}
				if (i >= 1000) {
					throw new MPIException(e1);
				}
			} catch (IOException e1) {
				throw new MPIException(e1);
			}
		}
	}
	
	public void close(){
		for (Session session : solrSessions.values()) {
			session.close();
		}
	}
	
	/**
	 * 100%查询;
	 */
	public static Map<String, Object> getQueryMap_100(
			final Map<String, Object> data, final IWeight weight) {
		// Keeps the non-null arguments whose field string weight alone reaches the datum. Unknown
		// fields and fields without a string weight are dropped.
		Map<String, Object> query = new HashMap<String, Object>();
		// 选择(100%)字段;
		for (String key : data.keySet()) {
			Object value = data.get(key);
			if (value == null) continue;
			Field f = weight.getField(key);
			if (f != null) {
				if (!f.hasStringWeight()) {
					continue;
				}
				float pw = f.getWeight(Type.string);
				if (pw >= weight.getDatumn()) {
					query.put(key, value);
				}
			}
		}
		return query;
	}
	
	/**
	 * 90%查询>=
	 */
	public static Map<String, Object> getQueryMap_90(final Map<String, Object> data, final IWeight weight) {
		// Collects the non-null arguments whose string weight is below the datum, plus all
		// arguments of each group whose fields are all present. The result is returned only if the
		// weight sum reaches the datum; otherwise an empty map is returned.
		Map<String, Object> query = new HashMap<String, Object>();
		// 选择(90%)字段;
		float sum = 0;
		for (String key : data.keySet()) {
			Object value = data.get(key);
			if (value == null) continue;
			Field f = weight.getField(key);
			if (f != null) {
				if (!f.hasStringWeight()) {
					continue;
				}
				float pw = f.getWeight(Type.string);
				if (pw < weight.getDatumn()) {
					query.put(key, value);
					sum+=pw;
				}
			}
		}
		List<Map<String, Object>> groupList = weight.getGroups();
		for (Map<String, Object> map : groupList) {
			@SuppressWarnings("unchecked")
			List<Field> fields = (List<Field>) map.get("fields");
			boolean belonged = true;
			Map<String, Object> record = new HashMap<String, Object>();
			for (Field f : fields) {
				String key = f.getName();
				Object value = data.get(key);
				if (value == null) {
					belonged = false;
					break;
				}
				record.put(key, value);
			}
			if(belonged){
				query.putAll(record);
			}
		}
		// Group fields are added to the map even when their own weight was already counted, and
		// the group weight is added on top of that.
		sum += getGroupWeight(data, weight);
		if (sum >= weight.getDatumn()) {
			return query;
		}else{
			return new HashMap<String, Object>();
		}
	}
	
	/**
	 * 计算匹中组的权重;
	 */
	private static float getGroupWeight(
			final Map<String, Object> data, final IWeight weight) {
		// A group counts when every one of its fields has a non-null value, and it adds its weight
		// times its field count. For example, weight 20 over name and birth adds 40; with field
		// weights 40 and 30 the total is 110, which passes a datum of 100.
		float groupWeight = 0;
		List<Map<String, Object>> groupList = weight.getGroups();
		for (Map<String, Object> map : groupList) {
			@SuppressWarnings("unchecked")
			List<Field> fields = (List<Field>) map.get("fields");
			boolean belonged = true;
			for (Field f : fields) {
				Object key = f.getName();
				Object value = data.get(key);
				if (value == null) {
					belonged = false;
					break;
				}
			}
			if (belonged) {
				float weights = Float.parseFloat(String.valueOf(map.get("weight")));
				groupWeight+=weights*fields.size();
			}
		}
		return groupWeight;
	}
	
	/**
	 * 获取匹中组;
	 */
	public static List<Map<String, Object>> getGroupList(
			final Map<String, Object> data, final IWeight weight) {
		List<Map<String, Object>> groupList = weight.getGroups();
		List<Map<String, Object>> groupData = new ArrayList<Map<String,Object>>();
		for (Map<String, Object> map : groupList) {
			@SuppressWarnings("unchecked")
			List<Field> fields = (List<Field>) map.get("fields");
			// Reads the group's groupWeight entry, not weight. Groups below the datum are skipped,
			// so only groups that reach it alone are returned, as one record per fully present
			// group.
			float groupWeight = Float.parseFloat(String.valueOf(map.get("groupWeight")));
			if(groupWeight < weight.getDatumn()){
				continue;
			}
			boolean belonged = true;
			Map<String, Object> record = new HashMap<String, Object>();
			for (Field f : fields) {
				String key = f.getName();
				Object value = data.get(key);
				if (value == null) {
					belonged = false;
					break;
				}
				record.put(key, value);
			}
			if (belonged) {
				groupData.add(record);
			}
		}
		return groupData;
	}
	
	/**
	 * Recomputes the low-weight sum for a map already filtered by getQueryMap_90. For a non-empty
	 * map it equals that method's sum, and TwiceMatch compares it with the datum.
	 */
	private static float getWeight(Map<String, Object> data, IWeight weight) {
		// 选择(90%)字段得到当前(90%)匹配综合阀值;
		float sum = 0;
		
		for (String key : data.keySet()) {
			Field f = weight.getField(key);
			if (f != null) {
				if (!f.hasStringWeight()) {
					continue;
				}
				float pw = f.getWeight(Type.string);
				if (pw < weight.getDatumn()) {
					sum += pw;
				}
			}
		}
		sum += getGroupWeight(data, weight);
		return sum;
	}

}
