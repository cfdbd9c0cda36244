/*
 * JSONRequester servlet whose container init step calls SolrServerFactory.init(), preparing the
 * Solr server factory when the servlet starts.
 */
package com.dallavan.mpi.ssdev;

import com.dallavan.mpi.solr.embadded.SolrServerFactory;

import ctd.mvc.controller.support.JSONRequester;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class CustomDispatcher extends JSONRequester {

	public void init(ServletConfig cfg) throws ServletException {
		SolrServerFactory.init();
	}
}
