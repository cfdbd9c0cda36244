/*
 * Keeps one IWeight per implementation class, created by reflection through its no-argument
 * constructor on first request and shared from then on.
 */
package com.dallavan.mpi.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IWeight的缓存工厂. <option> 取得指定类型的缓存值 </option>
 * 
 */
public class WeightFactory {
	private static WeightFactory wf = new WeightFactory();
	private Map<Class<IWeight>, IWeight> cache = new ConcurrentHashMap<Class<IWeight>, IWeight>();

	/**
	 * 取得缓存工厂的实例
	 * 
	 * @return
	 */
	public static WeightFactory getInstance() {
		return wf;
	}

	/**
	 * 通过类型从缓存中取得IWeight实例
	 * 
	 * @param cls
	 * @return
	 * @throws ConfigFileParseException
	 */
	public IWeight getWeight(Class<IWeight> cls) throws ConfigFileParseException {
		IWeight weight = cache.get(cls);
		if (weight == null) {
			try {
				// Any reflection failure is wrapped in IllegalStateException, so the caller sees
				// an unchecked error instead of a missing instance.
				weight = cls.newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("Cannot get weight instance.", e);
			}
			cache.put(cls, weight);
		}
		// Runs on every call, for cached instances as well as new ones, so the configuration is
		// reloaded each time and parse errors reach the caller.
		weight.refresh();// 载入文件

		return weight;
	}
}
