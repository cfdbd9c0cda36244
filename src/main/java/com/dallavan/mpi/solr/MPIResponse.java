package com.dallavan.mpi.solr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reply of a request handler: headers (x-response-code, x-response-msg, totalCount, ...) and a body
 * of records. The body starts as an empty list, so callers may read it when no handler set it.
 */
public class MPIResponse implements Serializable {
	private static final long serialVersionUID = 2093542108746126325L;

	private Map<String, Object> head = new HashMap<String, Object>();

	private List<Map<String, Object>> body = new ArrayList<Map<String, Object>>();

	public void addHeader(String name, Object value) {
		head.put(name, value);
	}

	public Object getHeader(String name) {
		return head.get(name);
	}

	public Map<String, Object> getHead() {
		return head;
	}

	public List<Map<String, Object>> getBody() {
		return body;
	}

	public void setBody(List<Map<String, Object>> body) {
		this.body = body;
	}

	/**
	 * Writes code (an Integer: the x-response-code header, 200 when none was set), msg (the
	 * x-response-msg header, "success" when no code was set) and body into res, and returns res.
	 */
	public Map<String, Object> asMap(Map<String, Object> res) {
		if (res == null) {
			res = new HashMap<String, Object>();
		}
		Object code = head.get("x-response-code");
		Object msg = head.get("x-response-msg");
		if (code == null) {
			res.put("code", 200);
			res.put("msg", msg == null ? "success" : msg);
		} else {
			res.put("code", code instanceof Number ? ((Number) code).intValue() : Integer.valueOf(code.toString().trim()));
			res.put("msg", msg);
		}
		res.put("body", body);
		return res;
	}
}
