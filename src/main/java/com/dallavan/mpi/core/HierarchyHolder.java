/*
 * Tracks where this node sits in a domain tree and hands out remote-service proxies for other
 * domains. The slave, parent and child flags and the parent domain name are plain values filled in
 * through setters. The one shared instance is fetched from the application context bean
 * "hierarchyHolder". Writer and provider proxies are built on the first request for a domain and
 * kept per domain name. getWriter and getProvider are shortcuts for the current parent domain,
 * while invokeDomainWrite makes a single RPC call with no proxy.
 */
package com.dallavan.mpi.core;

import com.dallavan.mpi.server.rpc.IMPIProvider;
import com.dallavan.mpi.server.rpc.IMPIWriter;

import ctd.net.rpc.Client;
import ctd.net.rpc.proxy.ProxyGenerator;
import ctd.util.AppContextHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * 树形结构上下级节点holder
 */
public class HierarchyHolder {

	private boolean slave;
	private boolean hasParent;
	private boolean hasChild;
	private String parentDomain;
	/**
	 * Filled on the first instance() call and returned as is afterwards.
	 */
	private static HierarchyHolder hh;
	/**
	 * Proxy caches keyed by domain name; an entry is added only after its proxy is built without
	 * error.
	 */
	private Map<String, IMPIWriter> writers = new HashMap<String, IMPIWriter>();
	private Map<String, IMPIProvider> providers = new HashMap<String, IMPIProvider>();

	public static HierarchyHolder instance() {
		if (hh == null)
			hh = (HierarchyHolder) AppContextHolder.getBean("hierarchyHolder");
		return hh;
	}

	public Object invokeDomainWrite(String domain, String methodName,
			Object[] parameters) {
		// Targets the same service name that getDomainWriter proxies, "<domain>.mpiWriter". Any
		// checked failure from the call is rethrown unchecked.
		String serviceName = domain + ".mpiWriter";
		try {
			return Client.rpcInvoke(serviceName, methodName, parameters);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public IMPIWriter getDomainWriter(String domain) {
		IMPIWriter writer = writers.get(domain);

		if (writer == null) {

			String serviceName = domain + ".mpiWriter";

			try {
				// Built through MPIProxy with the domain passed as well, while providers use
				// ProxyGenerator with only the service name.
				writer = (IMPIWriter) MPIProxy.createProxyBean(domain,
						serviceName, IMPIWriter.class);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			writers.put(domain, writer);
		}

		return writer;
	}

	public IMPIProvider getDomainProvider(String domain) {
		IMPIProvider provider = providers.get(domain);

		if (provider == null) {
			String serviceName = domain + ".mpiProvider";
			try {
				provider = (IMPIProvider) ProxyGenerator.createProxyBean(
						serviceName, IMPIProvider.class);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			providers.put(domain, provider);

		}
		return provider;
	}

	public boolean hasChildNode() {
		return hasChild;
	}

	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}

	public boolean hasParentNode() {
		return hasParent;
	}

	public void setHasParent(boolean hasParent) {
		this.hasParent = hasParent;
	}

	public IMPIProvider getProvider() {
		// Uses whatever parentDomain holds at call time, so a later setParentDomain switches to a
		// different cached entry.
		return getDomainProvider(parentDomain);
	}

	public IMPIWriter getWriter() {
		return getDomainWriter(parentDomain);

	}

	public String getParentDomain() {
		return parentDomain;
	}

	public void setParentDomain(String parentDomain) {
		this.parentDomain = parentDomain;
	}

	public void setSlave(boolean slave) {
		this.slave = slave;
	}

	public boolean isSlave() {
		return slave;
	}

}
