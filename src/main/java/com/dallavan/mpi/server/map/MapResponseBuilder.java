/*
 * Copies an MPIResponse into a new HashMap. Its two response headers keep their names and the body
 * goes under "body", for callers that consume plain maps.
 */
package com.dallavan.mpi.server.map;

import com.dallavan.mpi.server.IResponseBuilder;
import com.dallavan.mpi.solr.MPIResponse;

import java.util.HashMap;
import java.util.Map;

public class MapResponseBuilder implements IResponseBuilder {

	@Override
	public Object build(MPIResponse response) {
		Map<String, Object> res = new HashMap<String, Object>();
		res.put("x-response-code", response.getHeader("x-response-code"));
		res.put("x-response-msg", response.getHeader("x-response-msg"));
		res.put("body", response.getBody());
		return res;
	}
}
