/*
 * Spring DispatcherServlet that, after building its usual MVC strategies from the application
 * context, calls SolrServerFactory.init() to prepare the Solr server factory.
 */
package com.dallavan.mpi.ssdev;

import com.dallavan.mpi.solr.embadded.SolrServerFactory;

import org.springframework.context.ApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class MPIDispatcherServerlet extends DispatcherServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void initStrategies(ApplicationContext context) {
		super.initStrategies(context);
		SolrServerFactory.init();
	}
	
	
}
