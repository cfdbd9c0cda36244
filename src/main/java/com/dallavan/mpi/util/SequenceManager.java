/*
 * Elects one node of the application domain as leader. The election reads the children of
 * "/ssdev/serverNodes/<domain>" in the ActiveStore, picks the child with the smallest number after
 * "-", and compares that child's host part with this host. The singleton reruns the election on
 * every children-change notification, on session expiry, and one second after a store error.
 * inSequence and removeSequence then either act on MPICache directly when this node leads, or
 * forward the map by RPC to the leader through bean "<domain>.<serviceName>". Without ZooKeeper or
 * an ActiveStore no election runs, isLeader stays false and every call is forwarded.
 */
package com.dallavan.mpi.util;

import com.dallavan.mpi.server.MPICache;
import com.dallavan.mpi.server.MPIServiceException;

import ctd.net.rpc.Invocation;
import ctd.net.rpc.Invoker;
import ctd.net.rpc.config.MethodConfig;
import ctd.net.rpc.config.ProviderUrlConfig;
import ctd.net.rpc.config.ServiceConfig;
import ctd.net.rpc.exception.RpcException;
import ctd.net.rpc.invoker.InvokerFactory;
import ctd.net.rpc.registry.ConnectFailedProviderUrlHolder;
import ctd.net.rpc.registry.ServiceRegistry;
import ctd.spring.AppDomainContext;
import ctd.util.AppContextHolder;
import ctd.util.NetUtils;
import ctd.util.converter.ConversionUtils;
import ctd.util.store.ActiveStore;
import ctd.util.store.StoreException;
import ctd.util.store.listener.AbstractStateListener;
import ctd.util.store.listener.NodeListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.thymeleaf.util.StringUtils;

public class SequenceManager {

	private static final Logger logger = LoggerFactory.getLogger(SequenceManager.class);

	/**
	 * Stays null when ZooKeeper is off or no store exists, and in that case startWatcher is never
	 * called.
	 */
	private ActiveStore store;
	/**
	 * Atomic because store listener threads and retry threads write this flag while callers read
	 * it.
	 */
	private AtomicBoolean isLeader = new AtomicBoolean(false);
	private String leaderHost;
	private String serverNodesPath;
	/**
	 * Serializes the result step of concurrent elections, so their updates to leaderHost and
	 * isLeader do not interleave.
	 */
	private final Lock lock = new ReentrantLock();

	private static SequenceManager instance;
	private static String serviceName;

	/**
	 * Synchronized lazy creation means init, and with it listener registration, runs only once.
	 */
	public static synchronized SequenceManager instance() {
		if (instance == null) {
			instance = new SequenceManager();
			instance.init();
			if (serviceName == null) {
				serviceName = "mpiWriter";
			}
		}
		return instance;
	}

	private SequenceManager() {
	}

	private void init() {
		if (!AppContextHolder.isZkOpen()) {
			logger.warn("zookeeper is not open, SequenceManager not working");
			return;
		}
		store = AppContextHolder.getActiveStore();
		if (store == null) {
			logger.warn("ActiveStore is not inited, SequenceManager not working");
		} else {
			String domain = AppContextHolder.getName();
			this.serverNodesPath = "/ssdev/serverNodes/" + domain;
			// After session expiry the election is rerun so that a fresh children listener is
			// registered.
			store.addStateListener(new AbstractStateListener() {
				@Override
				public void onExpired() {
					SequenceManager.this.startWatcher();
				}
			});
			startWatcher();
		}
	}

	// 节点序号最小者为leader
	private void startWatcher() {
		try {
			// Each run registers a new children listener that reruns the whole election, so
			// membership changes keep triggering it.
			List<String> nodes = store.getChildren(serverNodesPath, new NodeListener() {
				@Override
				public void onChildrenChanged(String path) {
					SequenceManager.this.startWatcher();
				}
			});
			lock.lock();
			try {
				// With no registered nodes the previous leader state is left unchanged.
				if (nodes.size() == 0) {
					return;
				}
				// Example: children "a-0000000007" and "b-0000000003" give numbers 7 and 3, min
				// ends at 3 with oldest at index 1, so leaderHost becomes "b".
				long min = 0;
				int oldest = 0;
				int nodesCount = nodes.size();
				for (int i = 0; i < nodesCount; i++) {
					String seq = StringUtils.substringAfter(nodes.get(i), "-");
					long seqNo = ConversionUtils.convert(seq, Long.TYPE).longValue();
					if (i == 0) {
						min = seqNo;
					} else if (seqNo < min) {
						min = seqNo;
						oldest = i;
					}
				}
				String leader = nodes.get(oldest);
				this.leaderHost = StringUtils.substringBefore(leader, "-");
				String host = AppContextHolder.getHost();
				if (host.equals(this.leaderHost)) {
					if (!isLeader.get())
						isLeader.getAndSet(true);
					logger.info("this node is elected to be the sequenceCounter leader.");
				} else {
					if (isLeader.get())
						isLeader.getAndSet(false);
					logger.info("sequenceCounter leader host is:[" + this.leaderHost + "]");
				}
			} finally {
				lock.unlock();
			}
		} catch (StoreException e) {
			// On a store error, the election is retried a second later on a thread of its own, so
			// the stack does not grow and the caller is not held.
			logger.error("sequenceCounter election failed, retrying in 1s.", e);
			Thread retry = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						// An interrupt during the wait abandons this retry.
						return;
					}
					startWatcher();
				}
			});
			retry.setDaemon(true);
			retry.start();
		}
	}

	public boolean isLeader() {
		return isLeader.get();
	}

	public String getLeaderHost() {
		return leaderHost;
	}

	public void setServiceName(String serviceName) {
		SequenceManager.serviceName = serviceName;
	}

	/**
	 * When leading, the map goes straight to MPICache.isInCache. Otherwise it is forwarded to the
	 * leader. In both cases errors are only printed, so the caller never sees a failure.
	 */
	public void inSequence(Map<String, Object> data) {
		if (isLeader.get()) {
			try {
				MPICache.isInCache(data);
			} catch (MPIServiceException e) {
				e.printStackTrace();
			}
		} else {
			try {
				rpcInvoke(AppContextHolder.getName() + "." + serviceName, "insertSequence", new Object[] { data });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void removeSequence(Map<String, Object> data) {
		if (isLeader.get()) {
			MPICache.removeCache(data);
		} else {
			try {
				rpcInvoke(AppContextHolder.getName() + "." + serviceName, "removeSequence", new Object[] { data });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 将调用转发到leader节点
	private Object rpcInvoke(String beanName, String methodName, Object[] parameters) throws Exception {
		ProviderUrlConfig pUrl = null;
		Object v = null;
		String methodDesc = null;
		try {
			ServiceRegistry registry = AppDomainContext.getRegistry();
			if (registry == null) {
				throw new RpcException(407, "registry not ready or disable.");
			}
			ServiceConfig sc = registry.find(beanName);

			MethodConfig mc = sc.getCompatibleMethod(methodName, parameters);
			if (mc == null) {
				throw new RpcException(405, "service[" + beanName + "] method[" + methodName
						+ "] paramters is not compatiabled");
			}

			methodDesc = mc.getDesc();

			Invocation inv = new Invocation();
			inv.setBeanName(beanName);
			inv.setMethodDesc(methodDesc);
			inv.setParameters(parameters);
			inv.setAllHeaders(null);

			// These headers tell the leader the calling host and domain.
			inv.setHeader("$ClientIpAddress", NetUtils.getLocalHost());
			inv.setHeader("$fromDomain", AppDomainContext.getName());

			int retryCount = 0;
			// Attempts are bounded by the provider count: with 2 providers, at most 3 calls are
			// made before the connection error is rethrown.
			int maxRetrys = sc.getProvidersCount();

			for (;;) {
				// Each attempt picks the provider whose host equals the current leaderHost,
				// re-read on every pass so a new election between retries is followed. If no host
				// matches, pUrl keeps its earlier value, which is null on the first pass.
				for (ProviderUrlConfig pul : sc.getProviderUrls()) {
					if (pul.getHost().equals(getLeaderHost())) {
						pUrl = pul;
					}
				}
				
				Invoker invoker = InvokerFactory.getInvoker(pUrl);
				if (invoker == null) {
					throw new RpcException(400, "service[" + beanName + "] all provider server offline.retry again later.");
				}
				try {
					v = invoker.call(inv);
					pUrl.setLastConnectFailed(false);
					return v;
				} catch (RpcException e) {
					// Only connection failures are retried, and any other RpcException propagates
					// at once.
					if (!e.isConnectFailed()) {
						throw e;
					}

					pUrl.setLastConnectFailed(true);

					// Marks the provider as failed and passes it to the registry for connection
					// checking before the next attempt.
					ServiceRegistry
							.checkConnectFailedProvider(new ConnectFailedProviderUrlHolder(beanName, pUrl));
					if (++retryCount > maxRetrys) {
						throw e;
					}
				}
			}

		} catch (RpcException e) {
			throw e;
		}
	}
	
}
